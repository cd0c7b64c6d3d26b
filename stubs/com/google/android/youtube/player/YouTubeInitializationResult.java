// Stand-in for the YouTube Android Player API, which is not served here.
package com.google.android.youtube.player;

/**
 * Two values only; the real enum has more, such as SERVICE_DISABLED.
 */
public enum YouTubeInitializationResult {
   SUCCESS, SERVICE_MISSING
}
