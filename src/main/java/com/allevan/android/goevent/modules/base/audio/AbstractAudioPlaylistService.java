/*
 * A subclass supplies only getGCAudioTrackItems. onHandleIntent wraps that call in the
 * GCSyncService reporting protocol, so every request sends a start message and then exactly one
 * success or failure message to the same receiver.
 */
package com.allevan.android.goevent.modules.base.audio;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.allevan.android.goevent.gcframework.util.GCSyncService;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;

import java.util.ArrayList;

/**
 * Turns the URL in EXTRA_URL into tracks and reports to the status receiver: 0xBEEF, then 0xCAFE
 * with the tracks under EXTRA_RESULT, or 0xDEAD with the error.
 */
public abstract class AbstractAudioPlaylistService extends GCSyncService {

   public static final String EXTRA_URL = "com.allevan.android.goevent.service.URL";
   public static final String EXTRA_RESULT = "com.allevan.android.goevent.service.RESULT";
   private static final String PREFIX = "com.allevan.android.goevent.util.GCSyncService.";

   public AbstractAudioPlaylistService(String name) {
      super(name);
   }

   public abstract ArrayList<GOAudioTrackItem> getGCAudioTrackItems(String url) throws Exception;

   @Override
   protected void onHandleIntent(Intent intent) {
      // Without a receiver the work still runs, but no one is told the outcome.
      final ResultReceiver receiver = intent.getParcelableExtra(PREFIX + "STATUS_RECEIVER");
      if (receiver != null) receiver.send(0xBEEF, Bundle.EMPTY);
      final Bundle result = new Bundle();
      int status;
      try {
         // Any exception from the subclass, including one caused by a null URL, becomes the
         // failure code, so nothing escapes onHandleIntent.
         result.putParcelableArrayList(EXTRA_RESULT, getGCAudioTrackItems(intent.getStringExtra(EXTRA_URL)));
         status = 0xCAFE;
      } catch (Exception e) {
         // The description is always set on failure, while the title and subtitle are set only for
         // AudioPlayerException. AbstractAudioPlayerFragment.fatalError uses its default texts
         // when they are absent.
         result.putString(PREFIX + "ERROR_DESCRIPTION", e.toString());
         if (e instanceof AudioPlayerException) {
            result.putString(PREFIX + "ERROR_TITLE", ((AudioPlayerException) e).getTitle());
            result.putString(PREFIX + "ERROR_SUBTITLE", ((AudioPlayerException) e).getSubtitle());
         }
         status = 0xDEAD;
      }
      if (receiver != null) receiver.send(status, result);
   }
}
