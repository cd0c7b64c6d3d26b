// Stand-in for Spotify's Android player SDK, which is not served here. It plays no sound: a player
// made with a Spotify access token checks that token on the Web API (/v1/me, a Premium user) and
// reads the track's duration (/v1/tracks/<id>), then tells its callbacks that it plays, that it is
// paused, and that the track ended once its duration has passed on the main looper.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Player {

   public enum EventType { PLAY, PAUSE, TRACK_END }

   /** AUTHENTICATION: the token was refused, or its user is not Premium. */
   public enum ErrorType { AUTHENTICATION, TRACK_UNAVAILABLE }

   public interface NotificationCallback {
      void onPlaybackEvent(EventType eventType);

      void onPlaybackError(ErrorType errorType, String errorDetails);
   }

   private final Handler handler = new Handler(Looper.getMainLooper());
   private final List<NotificationCallback> callbacks = new CopyOnWriteArrayList<NotificationCallback>();
   private final String accessToken;
   private int request; // a play's lookup is dropped once another play or a pause came after it
   private boolean playing;
   private long remainingMs;
   private long startedAt;

   private final Runnable end = new Runnable() {
      @Override
      public void run() {
         playing = false;
         remainingMs = 0;
         event(EventType.TRACK_END);
      }
   };

   public Player(String accessToken) {
      this.accessToken = accessToken;
   }

   public void addNotificationCallback(NotificationCallback callback) {
      callbacks.add(callback);
   }

   /** Plays a "spotify:track:<id>" URI from its start. */
   public void play(final String uri) {
      pause();
      final int mine = ++request;
      new Thread(new Runnable() {
         @Override
         public void run() {
            ErrorType error = null;
            long duration = 0;
            try {
               if (!"premium".equals(get("https://api.spotify.com/v1/me").optString("product"))) {
                  error = ErrorType.AUTHENTICATION;
               } else {
                  // Any URI other than a track's is looked up as a track id, fails and is reported
                  // as TRACK_UNAVAILABLE, whereas Spotify's player also plays albums and
                  // playlists.
                  duration = get("https://api.spotify.com/v1/tracks/" + uri.replaceFirst("^spotify:track:", "")).getLong("duration_ms");
               }
            } catch (Exception e) {
               error = ErrorType.TRACK_UNAVAILABLE;
            }
            final ErrorType failure = error;
            final long durationMs = duration;
            handler.post(new Runnable() {
               @Override
               public void run() {
                  if (mine != request) return;
                  if (failure != null) {
                     for (NotificationCallback c : callbacks) c.onPlaybackError(failure, uri);
                  } else {
                     remainingMs = durationMs;
                     start();
                  }
               }
            });
         }
      }).start();
   }

   public void pause() {
      request++;
      if (playing) {
         handler.removeCallbacks(end);
         playing = false;
         remainingMs -= SystemClock.uptimeMillis() - startedAt;
         event(EventType.PAUSE);
      }
   }

   public void resume() {
      if (!playing && remainingMs > 0) start();
   }

   private void start() {
      playing = true;
      startedAt = SystemClock.uptimeMillis();
      handler.postDelayed(end, remainingMs);
      event(EventType.PLAY);
   }

   private void event(EventType type) {
      for (NotificationCallback c : callbacks) c.onPlaybackEvent(type);
   }

   /** The Web API's answer with this player's token; a refused token is an empty answer. */
   private JSONObject get(String url) throws Exception {
      final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestProperty("Authorization", "Bearer " + accessToken);
      try {
         if (connection.getResponseCode() == 401) return new JSONObject();
         final InputStream in = connection.getInputStream();
         final ByteArrayOutputStream out = new ByteArrayOutputStream();
         final byte[] buffer = new byte[4096];
         for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
         return new JSONObject(out.toString("UTF-8"));
      } finally {
         connection.disconnect();
      }
   }
}
