/*
 * A login's outcome is reported either through onError or through onComplete with its result
 * bundle.
 */
package com.allevan.android.goevent.modules.base.audio;

import android.os.Bundle;

/** Told how a streaming-service login ended. */
public interface AudioServiceConnectionListener {
   void onError();

   void onComplete(Bundle args);
}
