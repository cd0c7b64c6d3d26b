/*
 * Base view for an onboarding stage. The constructor inflates one shared layout into this frame
 * and binds its title, two subtitles and button. Subclasses fill those views in updateStage and
 * report completion through parentFragment.nextStage.
 */
package com.allevan.android.goevent.modules.googlemap.friends.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import pt.optimus.optimusalive2011.R;

/** One stage of the friends finder onboarding: title, subtitles and a call-to-action button. */
public abstract class FriendsFinderOnboardingView extends FrameLayout {

   protected FriendsFinderOnboardingFragment parentFragment;
   protected Button mCTAButton;
   protected TextView mTitleTextView;
   protected TextView mSubtitleTextView;
   protected TextView mSubtitle2TextView;

   public FriendsFinderOnboardingView(Context context, FriendsFinderOnboardingFragment parentFragment) {
      super(context);
      this.parentFragment = parentFragment;
      // With attachToRoot true the layout becomes this FrameLayout's child, so the findViewById
      // calls below search inside it.
      LayoutInflater.from(context).inflate(R.layout.friends_finder_onboarding_view, this, true);
      mTitleTextView = (TextView) findViewById(R.id.ff_onboarding_title);
      mSubtitleTextView = (TextView) findViewById(R.id.ff_onboarding_subtitle);
      mCTAButton = (Button) findViewById(R.id.ff_onboarding_cta_button);
      mSubtitle2TextView = (TextView) findViewById(R.id.ff_onboarding_subtitle2);
   }

   /** The mark next to the button: done, or to do again. */
   protected Drawable getCTAValidityDrawable(boolean valid) {
      // true selects friends_finder_cta_valid and false selects friends_finder_cta_invalid; the
      // drawable is fetched from resources on each call.
      return getResources().getDrawable(valid ? R.drawable.friends_finder_cta_valid : R.drawable.friends_finder_cta_invalid);
   }

   /** Shows the stage's state; moves the fragment on when the stage is done. */
   public abstract void updateStage();
}
