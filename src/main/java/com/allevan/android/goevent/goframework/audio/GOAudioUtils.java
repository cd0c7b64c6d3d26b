/*
 * Maps a source URL to an int session id by its string hash.
 */
package com.allevan.android.goevent.goframework.audio;

public class GOAudioUtils {

   /** Equal source URLs give equal ids; null gives 0. */
   public static int getSessionID(String url) {
      return url == null ? 0 : url.hashCode();
   }
}
