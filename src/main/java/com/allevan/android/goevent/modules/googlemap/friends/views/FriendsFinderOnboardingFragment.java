/*
 * Hosts a single onboarding stage view in a plain frame and drives it. Each resume asks the stage
 * to refresh, and the stage calls nextStage once its step is complete, which finishes the host
 * activity and returns to the map. Activity results are forwarded to GOFacebook so the login it
 * starts can complete.
 */
package com.allevan.android.goevent.modules.googlemap.friends.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;

/**
 * The friends finder onboarding, opened as a modal screen from the map. Its one stage is the
 * Facebook login with the friends permission; when it is done the screen closes, back to the map.
 */
public class FriendsFinderOnboardingFragment extends GOFragment {

   private FriendsFinderOnboardingView stageView;
   /**
    * Set once finishing has been requested, so later nextStage calls from repeated updates do
    * nothing.
    */
   private boolean done;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      final FrameLayout layout = new FrameLayout(getActivity());
      stageView = new FriendsFinderFacebookOnboardingView(getActivity(), this);
      layout.addView(stageView);
      return layout;
   }

   @Override
   public void onResume() {
      super.onResume();
      // Runs on every return to this screen, so a step finished in another screen is noticed here
      // and can lead to nextStage.
      stageView.updateStage();
   }

   /** The last stage is done: back to the map. */
   public void nextStage() {
      // getActivity() is null once the fragment is detached, and then the call is ignored.
      if (!done && getActivity() != null) {
         done = true;
         getActivity().finish();
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      GOFacebook.from(getActivity()).onActivityResult(getActivity(), requestCode, resultCode, data);
   }

   @Override
   protected String getMetricsViewName() {
      return "/friendsfinder/onboarding";
   }
}
