/*
 * Shares a link on Facebook from inside a one-fragment host activity. The static factory builds
 * the Intent that carries the share fields as arguments. On the first resume the fragment shows
 * the Facebook app's share dialog if possible, otherwise the web feed dialog. Any outcome of
 * either dialog finishes the activity. A saved flag stops the dialog from being shown again after
 * recreation, and every lifecycle step is forwarded to UiLifecycleHelper.
 */
package com.allevan.android.goevent.goframework.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.GOOneFragmentActivity;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

/**
 * Shares a link on Facebook: the Facebook app's share dialog when it is installed, else the web
 * feed dialog. The hosting activity closes when the dialog is done.
 */
public class FacebookShareFragment extends GOFragment {

   /**
    * Saved-state key for the presented flag.
    */
   private static final String PRESENTED = "presented";

   private UiLifecycleHelper uiHelper;
   private boolean presented;

   /** The arguments are the feed's fields: name, caption, description, link and picture. */
   public static Intent createFacebookSharingIntent(Activity activity, String name, String caption,
         String description, String link, String picture) {
      final Bundle args = new Bundle();
      // keys and values are parallel; null values are left out, so the dialogs get only the fields
      // given.
      final String[] keys = { "name", "caption", "description", "link", "picture" };
      final String[] values = { name, caption, description, link, picture };
      for (int i = 0; i < keys.length; i++) {
         if (values[i] != null) args.putString(keys[i], values[i]);
      }
      // Opens this fragment, with the arguments, in the app's one-fragment activity.
      return new Intent(activity, GOOneFragmentActivity.class)
            .putExtra(GCOneFragmentActivity.EXTRA_CLASS, FacebookShareFragment.class)
            .putExtra(GCOneFragmentActivity.EXTRA_ARGS, args);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // After recreation the saved flag is true, so onResume does not share a second time.
      presented = savedInstanceState != null && savedInstanceState.getBoolean(PRESENTED);
      // With a null callback, results are handled by the callbacks passed in onActivityResult.
      uiHelper = new UiLifecycleHelper(getActivity(), null);
      uiHelper.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // An empty frame: only the dialog is visible.
      return new FrameLayout(getActivity());
   }

   @Override
   public void onResume() {
      super.onResume();
      uiHelper.onResume();
      if (!presented) {
         // Set before share() so a resume during or after the dialog does not present it again.
         presented = true;
         share();
      }
   }

   private void share() {
      final Activity activity = getActivity();
      final Bundle args = getArguments() != null ? getArguments() : new Bundle();
      if (FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
         // Tracking the pending call lets uiHelper match the result that returns through
         // onActivityResult.
         uiHelper.trackPendingDialogCall(new FacebookDialog.ShareDialogBuilder(activity)
               .setName(args.getString("name")).setCaption(args.getString("caption"))
               .setDescription(args.getString("description")).setLink(args.getString("link"))
               .setPicture(args.getString("picture")).build().present());
         return;
      }
      final Session session = Session.getActiveSession();
      final WebDialog.FeedDialogBuilder builder;
      // An open session feeds the dialog directly. Otherwise the app id is loaded from the
      // manifest metadata.
      if (session != null && session.isOpened()) {
         builder = new WebDialog.FeedDialogBuilder(activity, session, args);
      } else {
         Settings.loadDefaultsFromMetadata(activity);
         builder = new WebDialog.FeedDialogBuilder(activity, Settings.getApplicationId(), args);
      }
      builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
         @Override
         public void onComplete(Bundle values, FacebookException error) {
            // Success, cancel and error all close the activity.
            close();
         }
      }).build().show();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // The native dialog's result arrives here; completion and error both close.
      uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
         @Override
         public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle results) {
            close();
         }

         @Override
         public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle results) {
            close();
         }
      });
   }

   private void close() {
      // Guarded because the fragment may already be detached when a result arrives.
      if (getActivity() != null) getActivity().finish();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putBoolean(PRESENTED, presented);
      // The helper's pending dialog call is saved along with the flag.
      uiHelper.onSaveInstanceState(outState);
   }

   @Override
   public void onPause() {
      super.onPause();
      uiHelper.onPause();
   }

   @Override
   public void onStop() {
      super.onStop();
      uiHelper.onStop();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      uiHelper.onDestroy();
   }

   @Override
   protected String getMetricsViewName() {
      // The share screen sends no metrics view.
      return "NO_ANALYTICS";
   }
}
