/*
 * Kinds of audio source, each flagged as radio (live stream) or not; GOAudioTrackItem uses the
 * flag to tell live items.
 */
package com.allevan.android.goevent.goframework.audio;

public class GOAudioConstants {

   public enum AudioType {
      AudioTypePlaylist(false),
      AudioTypeLive(true),
      AudioTypeSpotify(false),
      AudioTypeDeezerLive(true),
      AudioTypeDeezerArtistLive(true),
      AudioTypeDeezerPlaylist(false),
      AudioTypeSoundcloud(false);

      /**
       * True for the live types, which are the ones a track item reports as live.
       */
      private final boolean radio;

      AudioType(boolean radio) {
         this.radio = radio;
      }

      public boolean isRadio() {
         return radio;
      }
   }
}
