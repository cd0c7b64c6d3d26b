/*
 * Carries a message plus the title and subtitle that AbstractAudioPlaylistService copies into its
 * failure bundle for the player's error view.
 */
package com.allevan.android.goevent.modules.base.audio;

/** A playlist failure with the title and subtitle the player shows. */
public class AudioPlayerException extends Exception {

   private final String title;
   private final String subtitle;

   public AudioPlayerException(String message, int code, String title, String subtitle) {
      super(message);
      this.title = title;
      this.subtitle = subtitle;
   }

   public String getTitle() {
      return title;
   }

   public String getSubtitle() {
      return subtitle;
   }
}
