// Stand-in for the YouTube Android Player API, which is not served here.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {
   private YouTubeApiServiceUtil() {
   }

   public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
      // This checks only that the app is present; the real check also reports an outdated or
      // disabled app.
      return YouTubeIntents.isYouTubeInstalled(context) ? YouTubeInitializationResult.SUCCESS : YouTubeInitializationResult.SERVICE_MISSING;
   }
}
