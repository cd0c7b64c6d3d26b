/*
 * Singleton that starts or stops the CoLocator SDK to match configuration and user state.
 * startStopIfNeeded compares the running flag with shouldRun, which needs a non-empty app key, an
 * active date window and no user opt-out. Starting also needs completed onboarding and location
 * permission, and then sets the stored user id as an alias. flush just re-runs this check.
 */
package com.allevan.android.goevent.goframework.manager;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.goframework.util.GOUtils;

import net.crowdconnected.androidcolocator.CoLocator;

import java.util.Date;

public class GOColocatorManager implements GOManager {
	public static final String LOG_TAG = GOColocatorManager.class.getSimpleName();

	/**
	 * Appended to the app key to form the endpoint, e.g. key "abc" gives
	 * "abc.colocator.net:443/socket".
	 */
	public static final String CC_ENDPOINT_URL_SUFFIX = ".colocator.net:443/socket";
	public static final String CC_USER_ALIAS_KEY = "gc_user_id";

	public static final boolean USE_TEST_ENDPOINT = false;
	public static final int CC_DEFAULT_FESTIVAL_START_DATE_PLUS = -1;

	private static GOColocatorManager instance;
	private Context appContext;
	private boolean running;

	private GOColocatorManager(Context context) {
		running = false;

		appContext = context.getApplicationContext();
		if (appContext == null) {
			appContext = context;
		}
	}

	public static GOColocatorManager from(Context context) {
		if (instance == null) {
			instance = new GOColocatorManager(context);
		}
		return instance;
	}

	public void startStopIfNeeded() {
		/**
		 * Stop or Start CoLocator manager depending on current state and whether it should run or not
		 */

		if (running) {
			if (!shouldRun()) {
				stop();
			}
		} else {
			if (shouldRun()) {
				SharedPreferences sp = appContext.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
				// If onboarding is not done or permission is missing, running stays false, so a
				// later call tries again.
				if (sp.getBoolean(GOUtils.getOnboardingKey(), false) && ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					CoLocator.init((Application) appContext, buildEndpointUrl(), GOConfigManager.from(appContext).getString("crowdconnected_appkey"));
					running = true;

					sp = appContext.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
					// The alias falls back to an empty string when no user id is stored.
					CoLocator.instance().setAlias(CC_USER_ALIAS_KEY, sp.getString(GOUtils.getGcUserIdKey(), ""));
				}
			}
		}
	}

	public void stop() {
		CoLocator coLocator = CoLocator.instance();
		if (coLocator != null) {
			coLocator.destroy();
		}
		// Cleared even when no CoLocator instance existed, so the next check may start it again.
		running = false;
	}

	@Override
	public void flush(Context context) {
		startStopIfNeeded();
	}

	private String buildEndpointUrl() {
		String appKey = GOConfigManager.from(appContext).getString("crowdconnected_appkey");

		if (!TextUtils.isEmpty(appKey)) {
			return String.format("%s%s", appKey, CC_ENDPOINT_URL_SUFFIX);
		}

		// An empty or missing app key gives null, which isAvailable treats as unavailable.
		return null;
	}

	private boolean shouldRun() {
		SharedPreferences sp = appContext.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
		return isAvailable() && isActivePeriod() && !sp.getBoolean(GOUtils.getColocatorDisable(), false);
	}

	public boolean isAvailable() {
		/**
		 * Determine if manager can run, is available
		 */
		return !TextUtils.isEmpty(buildEndpointUrl());
	}

	private boolean isActivePeriod() {
		GOConfigManager configManager = GOConfigManager.from(appContext);

		Date ccStartDate = GCSQLiteUtils.dateFromSQLiteDate(configManager.getString("crowdconnected_date_start"));
		Date ccEndDate = GCSQLiteUtils.dateFromSQLiteDate(configManager.getString("crowdconnected_date_end"));
		// Dedicated start and end dates decide when they give a known period; if the result is
		// Unknown, the general schedule is used via getCurrentPeriod with
		// CC_DEFAULT_FESTIVAL_START_DATE_PLUS and 0. Either way only During counts as active.
		Constants.GOSchedulePeriod currentPeriod = configManager.getGenericCurrentPeriod(ccStartDate, ccEndDate, 0, 0);

		if (currentPeriod != Constants.GOSchedulePeriod.Unknown) {
			return currentPeriod == Constants.GOSchedulePeriod.During;
		} else {
			currentPeriod = configManager.getCurrentPeriod(CC_DEFAULT_FESTIVAL_START_DATE_PLUS, 0);
			return currentPeriod == Constants.GOSchedulePeriod.During;
		}
	}
}
