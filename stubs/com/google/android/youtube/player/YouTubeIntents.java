// Stand-in for the YouTube Android Player API, which is not served here.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;

public final class YouTubeIntents {
   static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

   private YouTubeIntents() {
   }

   public static boolean isYouTubeInstalled(Context context) {
      try {
         context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
         return true;
      } catch (PackageManager.NameNotFoundException e) {
         return false;
      }
   }
}
