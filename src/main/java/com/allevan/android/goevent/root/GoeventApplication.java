/*
 * Runs once per process start to prepare shared app state before any screen. It compares the
 * stored version code with the installed one and, on first use or upgrade, deletes old databases,
 * cached resources and selected preferences. It then makes sure a persistent random user id
 * exists, creates the framework managers in a fixed order, binds the audio service and starts GCM
 * registration. The new version code is stored only after this work, and the notification manager
 * is registered for activity lifecycle callbacks. flushManagers later calls flush on every manager
 * in creation order.
 */
package com.allevan.android.goevent.root;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.allevan.android.goevent.goframework.gcm.GCMExtendedRegistrar;
import com.allevan.android.goevent.goframework.gcm.GCMPackageHelper;
import com.allevan.android.goevent.goframework.gcm.GOGCMRegistrationService;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.manager.GOAlertManager;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOBeaconManager;
import com.allevan.android.goevent.goframework.manager.GOColocatorManager;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GODateManager;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.manager.GOLocationManager;
import com.allevan.android.goevent.goframework.manager.GOManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOMobileHomeScreenManager;
import com.allevan.android.goevent.goframework.manager.GONotificationManager;
import com.allevan.android.goevent.goframework.manager.GOPubManager;
import com.allevan.android.goevent.goframework.manager.GOResourceManager;
import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.manager.GOTutorialManager;
import com.allevan.android.goevent.goframework.manager.GOUpdateManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.ota.GOUpdateService;
import com.allevan.android.goevent.goframework.provider.FeedDatabase;
import com.allevan.android.goevent.goframework.provider.MultimediaDatabase;
import com.allevan.android.goevent.goframework.provider.UserDataDatabase;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOAppInfo;
import com.allevan.android.goevent.goframework.util.GOFileUtils;
import com.allevan.android.goevent.goframework.util.GOUserSession;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.googlemap.friends.managers.FriendsFinderManager;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;

import greendroid.app.GDApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class GoeventApplication extends GDApplication {

    private static final String logTag = GoeventApplication.class.getSimpleName();

	/**
	 * Holds the managers in creation order, which is also the order flushManagers visits them.
	 */
	private ArrayList<GOManager> managers = new ArrayList<GOManager>();

	@Override
	public void onCreate() {
		super.onCreate();

        SharedPreferences settings = getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
        int currentVersion = GOAppInfo.getApplicationVersionCode(this, 0);
        // A value of -1 means no version was ever stored, that is, a first install or cleared
        // preferences.
        int oldVersion = settings.getInt(GOUtils.getApplicationVersionKey(), -1);


        // A first use also counts as an upgrade, because -1 is below any installed version. For
        // example, a stored 12 with 13 installed triggers the wipe, and so does a stored -1.
        boolean upgradeDetected = oldVersion < currentVersion;

        boolean firstUse = oldVersion == -1;
        if (firstUse) {
            // Remove the deprecated database
            FeedDatabase.delete(this);
            MultimediaDatabase.delete(this);
            UserDataDatabase.delete(this);
        }


        // Empties the list so it holds only the managers created in this call.
        managers.clear();

        // This manager is created before the upgrade block deletes the resources directory and the
        // SQLite store; every other manager is created after that.
        managers.add(GOLocaleManager.from(this));

        if (upgradeDetected) {
            // Deletes the whole resources directory tree and the SQLite store, so data from the
            // previous version is not reused.
            GOFileUtils.deleteHierarchy(new File(GOFileUtils.getResourcesPath(this)));
            GOSQLiteProvider.getInstance(this).delete();

            GOUpdateService.initialiseImagesVersionToBundleVersion(this);

            settings.edit().remove(GOUtils.getPubKey()).commit();

            settings.edit().
                    remove(GOUtils.getMapLocalKey()).
                    remove(GOUtils.getMapServerKey()).
                    commit();

            SharedPreferences prefs = getSharedPreferences(GOUtils.getGCMPrefs(), Context.MODE_PRIVATE);
            // Clears the entire GCM preference file on upgrade, so registration state starts fresh
            // for the new version.
            prefs.edit().clear().commit();
        }

        // Remove the deprecated databases
        GOSQLiteProvider.getInstance(this).deleteDeprecatedDatabases();

        // Initialise the user identifier
        String gcUserId = settings.getString(GOUtils.getGcUserIdKey(), "");

        // The id is generated only once and reused on later launches; apply writes it
        // asynchronously, but later reads of the same preferences already see it.
        if (TextUtils.isEmpty(gcUserId)) {
            gcUserId = UUID.randomUUID().toString();
            settings.edit().putString(GOUtils.getGcUserIdKey(), gcUserId).apply();
        }

        managers.add(GOResourceManager.from(this));
        managers.add(GOMetricsManager.from(this));
        managers.add(GOConfigManager.from(this));
        managers.add(GOImageManager.from(this));
        managers.add(GOTextManager.from(this));
        managers.add(GOFavoriteManager.from(this));
        managers.add(GOUpdateManager.from(this));
        managers.add(GOAlertManager.from(this));
        managers.add(GOAudioManager.from(this));
        managers.add(GOMobileHomeScreenManager.from(this));
        managers.add(GOMapManager.from(this));
        managers.add(GOTutorialManager.from(this));
        managers.add(GOPubManager.from(this));
        managers.add(GODateManager.from(this));
        managers.add(GOAccountManager.from(this));
        managers.add(GOTagManager.from(this));
        managers.add(GOLocationManager.from(this));
        managers.add(GOColorManager.from(this));
        managers.add(FriendsFinderManager.from(this));
        managers.add(GOBeaconManager.from(this));
        managers.add(GOColocatorManager.from(this));

        bindAudioService();

        GOUserSession.clear();

        initGCM();

        // The version is stored only after the rest of onCreate has run, so if the process dies
        // earlier, the next launch repeats the upgrade work.
        if (upgradeDetected) {
            settings.edit().putInt(GOUtils.getApplicationVersionKey(), currentVersion).commit();

            // Reset all alerts
            GOAlertManager.from(this).resetAll();
        }

        registerActivityLifecycleCallbacks(GONotificationManager.from(this));
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, never on a production
        // device.
        GOColocatorManager.from(this).stop();
        GOMetricsManager.from(this).dispatchMetrics();

        super.onTerminate();
    }

    @Override
	public Class<?> getHomeActivityClass() {
		return GOMainMobileActivity.class;
	}


	/**
	 * Asks each manager to flush, passing this application as the context.
	 */
	public void flushManagers() {

		for(GOManager manager : managers) {
			manager.flush(this);
		}
	}

	private void bindAudioService() {

        // Both connection callbacks only log; nothing else waits for the binding to complete.
        GOAudioManager.from(this).bindToService(this, new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.e(logTag, "GOAudioManager has been disconnected");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(logTag, "GOAudioManager has been successfully connected");
            }
        });
    }


    /**
	 * Initialise GCM.
	 */
	public void initGCM() {
		String senderId = "GCM_SENDER_ID_PLACEHOLDER";

		// Only initialize GCM if a sender id is set and notifications are enabled
		SharedPreferences mGoeventPrefs = getApplicationContext().getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
		// When the notification key is missing, notifications count as enabled.
		boolean isNotificationEnabled = mGoeventPrefs.getBoolean(GOUtils.getNotification(), true);
		if(TextUtils.isEmpty(senderId) || !isNotificationEnabled) {
			return;
		}

		try {
			// checkDevice and checkManifest throw when GCM cannot be used; in that case the method
			// logs and stops without registering.
			GCMRegistrar.checkDevice(this);
		} catch (Exception e) {
			Log.e(logTag, "Your device does not support GCM.");
			return;
		}

		try {
			GCMRegistrar.checkManifest(this);
		} catch (Exception e) {
			Log.e(logTag, "--- Your application is not configured for GCM.");
			return;
		}

		// Cancel any pending registration and unregistration alarms.
		AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
		// One intent is reused with each action to rebuild the PendingIntents; a cancel matches
		// only when the action, the component, request code 0 and the intent filter fields are the
		// same as when the alarm was scheduled.
		Intent intent = new Intent(this, GOGCMRegistrationService.class);
		intent.setAction(GCMPackageHelper.getActionRegisterIntentName(getApplicationContext()));
		alarmService.cancel(PendingIntent.getService(this, 0, intent, 0));
		intent.setAction(GCMPackageHelper.getActionUnregisterIntentName(getApplicationContext()));
		alarmService.cancel(PendingIntent.getService(this, 0, intent, 0));

        // Registration is checked per current language; when it is already done, nothing further
        // happens.
        boolean isRegistered = GOGCMRegistrationService.isRegistered(this, GOLocaleManager.from(this).getLanguage());

        if (isRegistered) {
            return;
        }

        // Switch between normal registration and our extended registration
        // depending on whether a registration id is already known.
        final String regId = GCMRegistrar.getRegistrationId(this);

        // A known GCM id is only sent to the app's own server through the registration service;
        // without one, full GCM registration starts.
        if (!TextUtils.isEmpty(regId)) {
            // register with our server
            // the GCM registration ID is provided in the intent.
            Intent regIntent = new Intent(this, GOGCMRegistrationService.class);
            regIntent.setAction(GCMPackageHelper.getActionRegisterIntentName(getApplicationContext()));
            regIntent.putExtra("com.allevan.android.goevent.extra.REGISTRATION_ID", regId);
            startService(regIntent);
        } else {
            // Register with GCM
            GCMExtendedRegistrar.register(this);
        }
	}

}
