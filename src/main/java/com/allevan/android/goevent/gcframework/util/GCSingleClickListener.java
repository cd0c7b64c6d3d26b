/*
 * Debounces clicks by time and hands the accepted ones to onSingleClick.
 */
package com.allevan.android.goevent.gcframework.util;

import android.os.SystemClock;
import android.view.View;

/** A click listener that ignores clicks coming less than a second after the last one it passed on. */
public abstract class GCSingleClickListener implements View.OnClickListener {

   private static final long MIN_INTERVAL = 1000;
   /**
    * Starting at -1000 lets the first click through even when elapsedRealtime is under a second.
    */
   private long lastClick = -MIN_INTERVAL;

   @Override
   public final void onClick(View v) {
      // elapsedRealtime is not affected by changes to the wall clock.
      final long now = SystemClock.elapsedRealtime();
      if (now - lastClick < MIN_INTERVAL) return;
      lastClick = now;
      onSingleClick(v);
   }

   public abstract void onSingleClick(View v);
}
