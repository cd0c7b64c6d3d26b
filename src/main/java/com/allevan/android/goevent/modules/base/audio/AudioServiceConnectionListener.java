// Stand-in for the goframework streaming-service connection listener, which is not served here.
package com.allevan.android.goevent.modules.base.audio;

import android.os.Bundle;

/** Told how a streaming-service login ended. */
public interface AudioServiceConnectionListener {
   void onError();

   void onComplete(Bundle args);
}
