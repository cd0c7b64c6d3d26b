/*
 * Keeps one playlist and a play position, and drives whichever player fits the current track:
 * GOAudioService once bindToService has connected, or a Spotify Player made per track. Both
 * players report through the playback listener, which advances on completion and turns failures
 * into status 3 then 0. Every status change goes through setStatus, which notifies listeners at
 * once, except inside playItems, where they are posted to the main looper. A play requested before
 * the service is bound stays at status 2 and starts when the connection arrives.
 */
package com.allevan.android.goevent.goframework.manager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.allevan.android.goevent.goframework.audio.GOAudioService;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.modules.base.audio.streamingservice.spotify.SpotifyUtils;
import com.spotify.sdk.android.player.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a list of tracks one after the other through GOAudioService, and a Spotify track URI through
 * Spotify's player. The statuses a playItems sets reach the listeners once it has returned.
 * Status: 0 paused/stopped, 1 playing, 2 preparing, 3 error (then back to 0).
 */
public class GOAudioManager implements GOManager {

   /**
    * Key of the playback position in milliseconds in onAudioProgress data.
    */
   private static final String EXTRA_PROGRESS = "com.allevan.android.goevent.gcframework.audio.PROGRESS";
   /**
    * Set to true in the status-3 data when a Spotify track needs the user to log in.
    */
   private static final String EXTRA_NEED_LOGIN = "needLoginKey";

   /** Events carry the current track's session id (-1 without one). */
   public interface AudioListener {
      void onAudioStatus(int status, int sessionId, Bundle data);
      void onAudioProgress(int status, int sessionId, Bundle data);
   }

   private static GOAudioManager instance;

   private final Context context;
   private final Handler handler = new Handler(Looper.getMainLooper());
   private final List<AudioListener> listeners = new CopyOnWriteArrayList<AudioListener>();
   private final ArrayList<GOAudioTrackItem> items = new ArrayList<GOAudioTrackItem>();
   private GOAudioService service;
   /**
    * A shallow copy of the caller's bundle, so later changes to the caller's bundle do not reach
    * it.
    */
   private Bundle args;
   /**
    * Index into items; it may point past the end, for example 0 after release, and getCurrentTrack
    * then returns null.
    */
   private int position;
   private int status;
   /**
    * True only after togglePlayStop paused a pausable track, so the next toggle resumes instead of
    * starting over.
    */
   private boolean paused;
   /**
    * True only while playItems runs; makes setStatus post instead of notifying at once.
    */
   private boolean deferring;
   private Player spotify; // the current track's player, when it is a Spotify track

   private final GOAudioService.PlaybackListener playback = new GOAudioService.PlaybackListener() {
      @Override
      public void onPlaying() {
         paused = false;
         setStatus(1, Bundle.EMPTY);
      }

      @Override
      public void onCompleted() {
         // With three items and position 2 the playlist is done: status goes to 0 and position
         // stays on the last track.
         if (position + 1 < items.size()) {
            play(position + 1);
         } else {
            setStatus(0, Bundle.EMPTY);
         }
      }

      @Override
      public void onFailed() {
         fail(Bundle.EMPTY);
      }

      @Override
      public void onProgress(int positionMs) {
         final Bundle data = new Bundle();
         data.putInt(EXTRA_PROGRESS, positionMs);
         // Progress carries the current status; it never changes it.
         for (AudioListener l : listeners) l.onAudioProgress(status, currentSession(), data);
      }
   };

   private final Player.NotificationCallback spotifyEvents = new Player.NotificationCallback() {
      @Override
      public void onPlaybackEvent(Player.EventType eventType) {
         if (eventType == Player.EventType.PLAY) {
            playback.onPlaying();
         } else if (eventType == Player.EventType.TRACK_END) {
            playback.onCompleted();
         }
      }

      @Override
      public void onPlaybackError(Player.ErrorType errorType, String errorDetails) {
         // An authentication error is reported with the need-login flag, so the caller can show
         // the Spotify login.
         if (errorType == Player.ErrorType.AUTHENTICATION) {
            needLogin();
         } else {
            fail(Bundle.EMPTY);
         }
      }
   };

   private GOAudioManager(Context context) {
      this.context = context;
   }

   public static GOAudioManager from(Context context) {
      if (instance == null) {
         // Keeps the application context so the singleton outlives no activity.
         instance = new GOAudioManager(context.getApplicationContext());
      }
      return instance;
   }

   @Override
   public void flush(Context context) {
      // Holds no data to reload.
   }

   /** The arguments given with the current playItem(s), or null. */
   public static Bundle getBackgroundArgs() {
      // Static, and null before the first from() call.
      return instance == null ? null : instance.args;
   }

   public void bindToService(Context context, final ServiceConnection connection) {
      context.bindService(new Intent(context, GOAudioService.class), new ServiceConnection() {
         @Override
         public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder is passed to the caller's connection without setting service.
            if (binder instanceof GOAudioService.LocalBinder) {
               service = ((GOAudioService.LocalBinder) binder).getService();
               service.setListener(playback);
               // A play asked for before the connection starts now.
               if (status == 2 && spotify == null && getCurrentTrack() != null) service.play(getCurrentTrack().getTrackUrl());
            }
            // The caller is told only after the manager has its service and has started any
            // waiting play.
            connection.onServiceConnected(name, binder);
         }

         @Override
         public void onServiceDisconnected(ComponentName name) {
            // While service is null, play only sets status 2 until the next connection.
            service = null;
            connection.onServiceDisconnected(name);
         }
      }, Context.BIND_AUTO_CREATE);
   }

   public void addAudioListener(AudioListener listener) {
      // Duplicates are skipped so a listener hears each event once.
      if (!listeners.contains(listener)) listeners.add(listener);
   }

   public void removeAudioListener(AudioListener listener) {
      listeners.remove(listener);
   }

   public void playItems(ArrayList<GOAudioTrackItem> tracks, int startIndex, Bundle args) {
      items.clear();
      items.addAll(tracks);
      this.args = args == null ? null : new Bundle(args);
      // Statuses set synchronously inside play, such as 2 or a 3-then-0 for a missing login, reach
      // listeners only after playItems returns, in the order they were set. startIndex must be
      // below tracks.size(), because play reads getCurrentTrack() without a null check.
      deferring = true;
      play(startIndex);
      deferring = false;
   }

   public void playItem(GOAudioTrackItem item, Bundle args) {
      final ArrayList<GOAudioTrackItem> list = new ArrayList<GOAudioTrackItem>();
      list.add(item);
      playItems(list, 0, args);
   }

   public void togglePlayStop() {
      if (getCurrentTrack() == null) return;
      // Pausable and playing: pause. Live or preparing: stop. Paused with a player: resume.
      // Otherwise: start the current position again. For example, a live stream at status 1 is
      // stopped, and the next toggle calls play(position).
      if (status == 1 && isHandlingPause()) {
         if (spotify != null) spotify.pause(); else service.pause();
         paused = true;
         setStatus(0, Bundle.EMPTY);
      } else if (status == 1 || status == 2) {
         stop();
      } else if (paused && (spotify != null || service != null)) {
         if (spotify != null) spotify.resume(); else service.resume();
         paused = false;
         setStatus(1, Bundle.EMPTY);
      } else {
         play(position);
      }
   }

   public void stop() {
      paused = false;
      if (service != null) service.stop();
      if (spotify != null) spotify.pause();
      // Status 0 is not announced again when already stopped.
      if (status != 0) setStatus(0, Bundle.EMPTY);
   }

   /** Stops and forgets the list. */
   public void release(Activity activity) {
      // With position 0 and an empty list, getCurrentTrack returns null and togglePlayStop does
      // nothing until the next playItems.
      stop();
      items.clear();
      position = 0;
      args = null;
   }

   public int getPlayerStatus() {
      return status;
   }

   public GOAudioTrackItem getCurrentTrack() {
      return position < items.size() ? items.get(position) : null;
   }

   public int getPosition() {
      return position;
   }

   public boolean isHandlingPause() {
      final GOAudioTrackItem current = getCurrentTrack();
      // Live items cannot pause, so togglePlayStop stops them instead.
      return current != null && !current.isLiveItem();
   }

   public boolean isCurrentItem(GOAudioTrackItem item) {
      final GOAudioTrackItem current = getCurrentTrack();
      // The same session id and the same URL; two null URLs count as equal.
      return current != null && item != null && current.getSessionId() == item.getSessionId()
            && TextUtils.equals(current.getTrackUrl(), item.getTrackUrl());
   }

   private void play(int index) {
      position = index;
      paused = false;
      // The previous playback is halted before switching, and the Spotify player is dropped,
      // because a new one is made for each Spotify track.
      if (service != null) service.stop();
      if (spotify != null) spotify.pause();
      spotify = null;
      final String url = getCurrentTrack().getTrackUrl();
      // The "spotify:track:" prefix picks Spotify's player; every other URL goes to
      // GOAudioService.
      if (url != null && url.startsWith("spotify:track:")) {
         // Spotify's own player plays it with the stored token; without one the caller shows the login.
         final String token = SpotifyUtils.getToken(context);
         if (TextUtils.isEmpty(token)) {
            needLogin();
            return;
         }
         // Preparing is announced before the player exists; its PLAY event later moves the status
         // to 1 through the playback listener.
         setStatus(2, Bundle.EMPTY);
         spotify = new Player(token);
         spotify.addNotificationCallback(spotifyEvents);
         spotify.play(url);
         return;
      }
      setStatus(2, Bundle.EMPTY);
      // Without a bound service the track waits at status 2 until bindToService's connection
      // starts it.
      if (service != null) service.play(url);
   }

   private void needLogin() {
      final Bundle data = new Bundle();
      data.putBoolean(EXTRA_NEED_LOGIN, true);
      fail(data);
   }

   private void fail(Bundle data) {
      paused = false;
      // Status 3 is sent with the error data, then 0 straight after, so listeners always end at
      // stopped.
      setStatus(3, data);
      setStatus(0, Bundle.EMPTY);
   }

   private void setStatus(final int newStatus, final Bundle data) {
      status = newStatus;
      // The session is captured now, so a posted notification carries the track current at the
      // change, not at delivery.
      final int session = currentSession();
      final Runnable notify = new Runnable() {
         @Override
         public void run() {
            for (AudioListener l : listeners) l.onAudioStatus(newStatus, session, data);
         }
      };
      if (deferring) handler.post(notify); else notify.run();
   }

   private int currentSession() {
      final GOAudioTrackItem current = getCurrentTrack();
      return current == null ? -1 : current.getSessionId();
   }
}
