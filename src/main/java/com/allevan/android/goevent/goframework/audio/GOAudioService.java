// Plays one URL at a time with MediaPlayer; GOAudioManager binds it and walks the list.
package com.allevan.android.goevent.goframework.audio;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class GOAudioService extends Service implements MediaPlayer.OnPreparedListener,
      MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

   public interface PlaybackListener {
      void onPlaying();
      void onCompleted();
      void onFailed();
      void onProgress(int positionMs);
   }

   public class LocalBinder extends Binder {
      public GOAudioService getService() {
         return GOAudioService.this;
      }
   }

   private final IBinder binder = new LocalBinder();
   /**
    * Bound to the main looper, so the progress ticks always run on the main thread.
    */
   private final Handler handler = new Handler(Looper.getMainLooper());
   private MediaPlayer player;
   private PlaybackListener listener;

   /**
    * Reports the position once a second while the player is playing. Once it is paused or
    * released, the tick finds it not playing and stops rescheduling itself.
    */
   private final Runnable ticker = new Runnable() {
      @Override
      public void run() {
         if (player != null && player.isPlaying()) {
            listener.onProgress(player.getCurrentPosition());
            handler.postDelayed(this, 1000);
         }
      }
   };

   @Override
   public IBinder onBind(Intent intent) {
      return binder;
   }

   @Override
   public void onDestroy() {
      stop();
      super.onDestroy();
   }

   public void setListener(PlaybackListener listener) {
      this.listener = listener;
   }

   public void play(String url) {
      // Releases any current player first, so only one stream ever plays.
      stop();
      player = new MediaPlayer();
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
      try {
         player.setDataSource(url);
         // prepareAsync returns at once; playback starts in onPrepared.
         player.prepareAsync();
      } catch (Exception e) {
         // A bad URL or data source releases the new player and reports failure right away.
         stop();
         listener.onFailed();
      }
   }

   public void pause() {
      // Ticks are removed before pausing so no stale progress is sent.
      handler.removeCallbacks(ticker);
      if (player != null) player.pause();
   }

   public void resume() {
      if (player != null) {
         player.start();
         // Posting the ticker again restarts the once-a-second updates after a pause.
         handler.post(ticker);
      }
   }

   public void stop() {
      handler.removeCallbacks(ticker);
      if (player != null) {
         player.release();
         // Nulling the field makes later pause, resume and stop calls no-ops.
         player = null;
      }
   }

   @Override
   public void onPrepared(MediaPlayer mp) {
      mp.start();
      listener.onPlaying();
      handler.post(ticker);
   }

   @Override
   public void onCompletion(MediaPlayer mp) {
      stop();
      listener.onCompleted();
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra) {
      stop();
      listener.onFailed();
      // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
      return true;
   }
}
