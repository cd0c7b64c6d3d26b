/*
 * Base fragment for the framework: it keeps an active flag switched by onFragmentActive and
 * onFragmentInactive, offers back and search hooks that report "not handled" by default, and wraps
 * the start-activity calls. After starting an activity it reads GCIntent extras from the intent to
 * apply a slide-in-from-bottom transition for modals and to copy the current screen for a blurred
 * background. Its context and modal checks go through the host activity.
 */
package com.allevan.android.goevent.gcframework;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.allevan.android.goevent.gcframework.util.GCBlurEffectUtils;

import pt.optimus.optimusalive2011.R;

public class GCFragment extends Fragment {

    /**
     * Starts false and changes only through onFragmentActive and onFragmentInactive, which hosts
     * such as GCOneFragmentActivity.replaceFragment call.
     */
    private boolean active = false;

    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public Context getContext() {
        // Returns the application context, so it needs the fragment to be attached to an activity.
        return getActivity().getApplicationContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the options menu on every resume so it reflects this fragment.
        getActivity().invalidateOptionsMenu();
    }

    public void onFragmentActive() {
        this.active = true;
        Log.i(this.getClass().getSimpleName(), "onFragmentActive");
    }

    public void onFragmentInactive() {
        this.active = false;
        Log.i(this.getClass().getSimpleName(), "onFragmentInactive");
    }

    protected boolean isActive() {
        return active;
    }

    /**
     * Skips the callback and its log line when the fragment is already active.
     */
    public void activateFragmentIfInactive() {
        if(!this.active) {
            onFragmentActive();
        }
    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * Does nothing when detached; otherwise the transition and screen copy follow the start, so
     * they apply to the activity just launched.
     */
    public void startActivity(Intent intent) {
        Activity activity = getActivity();
        if (activity != null) {

            activity.startActivity(intent);
            if (intent.getBooleanExtra(GCIntent.EXTRA_PRESENT_AS_MODAL, false)) {
                activity.overridePendingTransition(R.anim.push_in_from_bottom, R.anim.stay_fixed);
            }
            if (intent.getBooleanExtra(GCIntent.EXTRA_BLUR_BACKGROUND, false)) {
                GCBlurEffectUtils.copyCurrentScreen(activity);
            }
        }
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        // Unlike startActivity, the super call runs even when detached; only the transition and
        // blur steps need the activity.
        super.startActivityForResult(intent, requestCode);
        Activity activity = getActivity();
        if (activity != null) {

            if (intent.getBooleanExtra(GCIntent.EXTRA_PRESENT_AS_MODAL, false)) {
                activity.overridePendingTransition(R.anim.push_in_from_bottom, R.anim.stay_fixed);
            }
        }

        if (activity != null) {
            if (intent.getBooleanExtra(GCIntent.EXTRA_BLUR_BACKGROUND, false)) {
                GCBlurEffectUtils.copyCurrentScreen(activity);
            }
        }
    }

    protected boolean isFragmentInModal() {
        // Without an activity the fragment is treated as modal.
        return getActivity() != null ? getActivity().getIntent().getBooleanExtra(GCIntent.EXTRA_PRESENT_AS_MODAL, false) : true;
    }
}
