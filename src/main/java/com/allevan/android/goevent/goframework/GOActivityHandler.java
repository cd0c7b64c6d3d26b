/*
 * Runs the lifecycle work shared by the app's activities on behalf of one wrapped Activity, which
 * forwards its own callbacks here. At creation it may paint the standard background; the home
 * action-bar item navigates home; onStart reports a metrics view; onResume and onStop refresh
 * managers; and the two start methods set transition animations and capture the screen for modal
 * or blurred launches. Managers are looked up by string name through getGoeventService, each built
 * from the wrapped activity. That activity reference is the only state, and onDestroy may clear
 * it, after which any further call would dereference null.
 */
package com.allevan.android.goevent.goframework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.allevan.android.goevent.gcframework.GCIntent;
import com.allevan.android.goevent.gcframework.util.GCBlurEffectUtils;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.manager.GOAlertManager;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.manager.GOLocationManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOPubManager;
import com.allevan.android.goevent.goframework.manager.GOUpdateManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.util.GOAppInfo;
import com.allevan.android.goevent.root.GoeventApplication;

import pt.optimus.optimusalive2011.R;

public class GOActivityHandler {
	private static final String logTag = GOActivityHandler.class.getSimpleName();
	private Activity activity;

	/**
	 * Fails fast on null so every other method can use activity without checks, until onDestroy
	 * clears it.
	 */
	public GOActivityHandler(Activity activity){
		if(activity == null){
			throw new NullPointerException("activity cannot be null");
		}
		this.activity = activity;
	}
	
    /**
     * Only a GOBaseActivity that opts in through onFastBackgroundDrawingRequested gets the
     * background; any other activity passes through untouched.
     */
    public void onCreate(Bundle savedInstanceState) {
        final GOBaseActivity baseActivity =
                (activity instanceof GOBaseActivity) ? (GOBaseActivity)activity : null;

        if (baseActivity != null && baseActivity.onFastBackgroundDrawingRequested()) {
        	GOBackground.setBackground(activity);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
        case android.R.id.home:
            // Assumes the application object is a GoeventApplication; a null home class makes the
            // press a no-op that is still reported as consumed.
            final Class homeClass = ((GoeventApplication)activity.getApplication()).getHomeActivityClass();
            // Go back to the home activity unless we are already on it
            if (homeClass != null && !homeClass.equals(activity.getClass())) {
                Intent intent = new Intent(activity, homeClass);
                // CLEAR_TOP finishes whatever sits above an existing home instance instead of
                // stacking a second copy of it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
            consumed = true;
            break;
        default:
            consumed = false;
            break;
        }

        return consumed;
    }
    
    public void onContentChanged(){
    	
    }

	public void onStart(){
        // Unlike onCreate, this casts without an instanceof check, so wrapping an activity that is
        // not a GOBaseActivity fails here with ClassCastException.
        final String gaViewId = ((GOBaseActivity)activity).getMetricsViewName();

        // A null or empty view name is a programming error; activities that must not be tracked
        // return the sentinel NO_ANALYTICS instead.
        if (TextUtils.isEmpty(gaViewId)) {
            throw new IllegalArgumentException("You forget Google Analytics in your main new Activity!");
        }
        if (!"NO_ANALYTICS".equals(gaViewId)) {
            GOMetricsManager.from(activity).sendView(gaViewId);
        } else {
            Log.i(logTag, "NO_ANALYTICS");
        }
	}
	
	public void onStop(){
		// On stop the account manager gets the no-argument update, while onResume calls
		// update(false).
		final GOAccountManager accountMgr = (GOAccountManager) getGoeventService("account");
		if (accountMgr != null)
			accountMgr.update();
	}
	
	public void onDestroy(){
		// The reference is dropped only when the activity is really finishing; a destroy for a
		// configuration change keeps it.
		if (activity.isFinishing()) {
			activity = null;
		}
	}

    /**
     * Refreshes run in a fixed order: updates, map, location (only when location permission is
     * held), account, then metrics.
     */
    public void onResume() {
        final GOUpdateManager updateMgr = (GOUpdateManager) getGoeventService("update");
        if (updateMgr != null) {
            updateMgr.update();
        }

        final GOMapManager mapMgr = (GOMapManager) getGoeventService("map");
        if (mapMgr != null) {
            mapMgr.update();
        }

        if (GOAppInfo.hasPermissionToLocation(activity)) {
            final GOLocationManager locationMgr = (GOLocationManager) getGoeventService("location");
            if (locationMgr != null) {
                locationMgr.updateUserMetricPosition();
            }
        }

        final GOAccountManager accountMgr = (GOAccountManager) getGoeventService("account");
        if (accountMgr != null) {
            accountMgr.update(false);
        }

        GOMetricsManager.from(activity).onResume();
    }

    public void onPause() {
        final String otaId = "";
        if (!TextUtils.isEmpty(otaId)) {
            GOPubManager.from(activity).checkUpdate();
        }
    	
        // Modal activities leave by sliding down over a fixed background, the reverse of the
        // push-in applied in startActivity.
        if (activity.getIntent() != null &&
                activity.getIntent().getBooleanExtra(GCIntent.EXTRA_PRESENT_AS_MODAL, false)) {
        	activity.overridePendingTransition(R.anim.stay_fixed, R.anim.push_out_to_bottom);
        }
    }
    
    /**
     * Always reports the search request as handled.
     */
    public boolean onSearchRequested() {
		return true;
	}
    
	/**
	 * Does not launch the intent itself; it only applies the modal push-in animation and, when
	 * asked, captures the current screen for blurring.
	 */
	public void startActivity(Intent intent) {
		if(intent!=null){
			if(intent.getBooleanExtra(GCIntent.EXTRA_PRESENT_AS_MODAL, false)){
				activity.overridePendingTransition(R.anim.push_in_from_bottom, R.anim.stay_fixed);
			}
			if(intent.getBooleanExtra(GCIntent.EXTRA_BLUR_BACKGROUND, false)){
				GCBlurEffectUtils.copyCurrentScreen(activity);
			}
		}
	}
	
	/**
	 * Same handling as startActivity; the request code plays no part here.
	 */
	public void startActivityForResult(Intent intent, int requestCode) {
		if(intent!=null){
			if(intent.getBooleanExtra(GCIntent.EXTRA_PRESENT_AS_MODAL, false)){
				activity.overridePendingTransition(R.anim.push_in_from_bottom, R.anim.stay_fixed);
			}
			if(intent.getBooleanExtra(GCIntent.EXTRA_BLUR_BACKGROUND, false)){
				GCBlurEffectUtils.copyCurrentScreen(activity);
			}
		}
	}
	
    /**
     * Returns null for any name it does not know, so callers must null-check; for example
     * "account" yields GOAccountManager.from(activity).
     */
    public Object getGoeventService(String serviceName) {
        Object obj = null;

        if ("audio".equals(serviceName)){
            obj = getGOAudioManager();
        } else if ("alert".equals(serviceName)){
            obj = getGOAlertsManager();
        } else if ("favorite".equals(serviceName)) {
        	obj = getGOFavoriteManager();
        } else if ("update".equals(serviceName)) {
        	obj = GOUpdateManager.from(activity);
        } else if ("map".equals(serviceName)) {
        	obj = GOMapManager.from(activity);
        } else if ("account".equals(serviceName)) {
        	obj = getGOAccountManager();
        } else if ("location".equals(serviceName)) {
        	obj = getLocationManager();
        }

        return obj;
    }
    
    private GOAudioManager getGOAudioManager() {
        return GOAudioManager.from(activity);
    }
    
    private GOAlertManager getGOAlertsManager() {
        return GOAlertManager.from(activity);
    }
    
    private GOFavoriteManager getGOFavoriteManager() {
    	return GOFavoriteManager.from(activity);
    }
    
    private GOAccountManager getGOAccountManager() {
    	return GOAccountManager.from(activity);
    }
    
    private GOLocationManager getLocationManager() {
		return GOLocationManager.from(activity);
	}
}
