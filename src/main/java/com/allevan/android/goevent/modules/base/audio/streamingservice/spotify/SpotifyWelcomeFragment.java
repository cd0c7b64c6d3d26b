/*
 * Declares an empty class in the Spotify package; it has no members.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

public class SpotifyWelcomeFragment {
}
