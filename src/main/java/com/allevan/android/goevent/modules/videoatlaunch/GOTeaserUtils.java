/*
 * Builds a view intent for a video resource packaged with the app; the caller starts it.
 */
package com.allevan.android.goevent.modules.videoatlaunch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import pt.optimus.optimusalive2011.R;

/** The teaser video played at launch (switched off in GOHomeActivity.State.shouldShowTeaser). */
public class GOTeaserUtils {

   /** Plays the bundled launch video in a video player; the flag is not used. */
   public static Intent getTeaserIntent(Activity activity, boolean unused) {
      // An android.resource URI names the raw resource by package name and numeric resource id.
      final Uri video = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.na2016_video_4_inch);
      return new Intent(Intent.ACTION_VIEW).setDataAndType(video, "video/*");
   }
}
