/*
 * Hosts the onboarding flow: onCreateView wraps a GOFacebookOnboardingView in a full-screen
 * RelativeLayout, and the fragment forwards its resume to that view and activity results to
 * GOFacebook, which is how a Facebook login started by the view completes. finishOnboarding,
 * reached from the view's skip button or a Facebook connection, stores completion in shared
 * preferences, calls startStopIfNeeded on GOColocatorManager, relaunches GOMainMobileActivity and
 * finishes the host activity. OnboardingStep maps the integer ids kept in preferences to steps.
 */
package com.allevan.android.goevent.derivation.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOColocatorManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;

public class GOOnboardingFragment extends GOFragment {

/**
 * Boolean extra set to true on the intent that relaunches the main activity once onboarding ends.
 */
public static final String EXTRA_RESTART_AFTER_ONBOARDING = "extra_key_restart_after_onboarding";

    private RelativeLayout container;
    private GOOnboardingView onboardingView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = new RelativeLayout(getContext());
        this.container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        GOOnboardingView view = new GOFacebookOnboardingView(getContext(), this, getActivity());

        // view is always non-null here because it is constructed on the line above.
        if (view != null){
            this.container.addView(view);
            this.onboardingView = view;
        }

        return this.container;
    }

    @Override
    protected String getMetricsViewName() {
        return "/onboarding";

    }

    public void finishOnboarding() {
        // Completion is written before the main activity is started and the current one finished.
        GOOnboardingFragment.completeOnboarding(getContext());

        GOColocatorManager.from(getContext()).startStopIfNeeded();

        Intent intent = new Intent(getContext(), GOMainMobileActivity.class);
        // With CLEAR_TOP, an existing GOMainMobileActivity in the task is brought forward and the
        // activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.allevan.android.goevent.LANGUAGE_CHANGED", true);
        intent.putExtra(EXTRA_RESTART_AFTER_ONBOARDING, true);

        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (onboardingView != null){
            onboardingView.onParentFragmentResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Lets the Facebook SDK finish the login that the view's call-to-action button started.
        GOFacebook.from(getActivity()).onActivityResult(getActivity(), requestCode, resultCode, data);
    }


    public static void completeOnboarding(Context context){
        // Writes to the same preferences file twice: the onboarding flag with commit, which writes
        // synchronously, and the step id (COMPLETED, stored as 1) with apply, which writes in the
        // background.
        context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit().putBoolean(GOUtils.getOnboardingKey(), true)
             .commit();

        context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit().putInt(GOUtils.getOnboardingStepKey(), OnboardingStep.COMPLETED.id)
              .apply();
    }

    public static enum OnboardingStep{

        COMPLETED(1),
        FACEBOOK(2);

        public final int id;

        OnboardingStep(int id) {
            this.id = id;
        }

        /**
         * Ids 1 and 2 map to COMPLETED and FACEBOOK; any other id, such as 0 for a step never
         * stored, returns null, so callers must handle null.
         */
        public static OnboardingStep stepForId(int stepId){
            OnboardingStep result = null;

            switch (stepId){
                case 1:
                    result = COMPLETED;
                    break;
                case 2:
                    result = FACEBOOK;
                    break;
            }

            return result;
        }
    }

}
