/*
 * Base frame for onboarding screens: the constructor inflates the shared onboarding layout and
 * styles its call-to-action and skip buttons with colors and text from the color and text
 * managers. Skip ends onboarding through the parent fragment, while the call-to-action button gets
 * no listener here, so each subclass sets its action. Subclasses also implement updateCurrentStep,
 * which the parent fragment triggers on every resume through onParentFragmentResume.
 */
package com.allevan.android.goevent.derivation.onboarding;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

import pt.optimus.optimusalive2011.R;

public abstract class GOOnboardingView extends FrameLayout {

    protected GOOnboardingFragment parentFragment;
    private Activity activity;

    protected Button mCTAButton;
    protected TextView mSkipButton;

    private OnClickListener skipClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Skipping ends onboarding the same way a completed step does, marking it complete.
            parentFragment.finishOnboarding();
        }
    };

    public GOOnboardingView(Context context, GOOnboardingFragment parentFragment, Activity activity) {
        super(context);
        this.parentFragment = parentFragment;
        this.activity = activity;

        setupViews();
    }

    /**
     * Private and called from the constructor, so a subclass method of the same name does not
     * override it and runs later, after this layout exists.
     */
    private void setupViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, then added as the only child of this frame.
        addView(inflater.inflate(R.layout.go_onboarding_view_layout, null));

        mCTAButton = (Button) findViewById(R.id.go_onboarding_cta_button);
        mCTAButton.setTextColor(GOColorManager.from(getContext()).getColor("white"));
        GCViewUtils.setBackground(mCTAButton, GOColorManager.from(getContext()).getButtonBackgroundDrawable("facebook", "button_text_disabled", "button_text_disabled", "button_text_disabled", 0, R.dimen.go_onboarding_cta_button_corner_radius));

        mSkipButton = (TextView) findViewById(R.id.go_onboarding_skip_button);
        mSkipButton.setTextColor(GOColorManager.from(getContext()).getColorStateList("white", "button_text_disabled"));
        mSkipButton.setText(GOTextManager.from(getContext()).getString(100011));
        mSkipButton.setOnClickListener(skipClickListener);
    }

    /**
     * Called by GOOnboardingFragment.onResume, so updateCurrentStep runs every time the fragment
     * resumes.
     */
    public void onParentFragmentResume(){
        updateCurrentStep();
    }

    public abstract void updateCurrentStep();
}
