// Stand-in for the YouTube Android Player API, which is not served here.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeStandalonePlayer {
   private YouTubeStandalonePlayer() {
   }

   public static Intent createVideoIntent(Activity activity, String developerKey, String videoId, int timeMillis, boolean autoplay, boolean lightboxMode) {
      // A plain view intent for the YouTube app, not the library's player intent.
      return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId))
            .setPackage(YouTubeIntents.YOUTUBE_PACKAGE)
            .putExtra("developer_key", developerKey)
            .putExtra("start_time_millis", timeMillis)
            .putExtra("autoplay", autoplay)
            .putExtra("lightbox_mode", lightboxMode);
   }
}
