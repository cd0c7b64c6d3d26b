/*
 * Defines the order every update step follows. run() calls check(), then fetch() only when check()
 * was true, then apply() only when fetch() returned above 0, and turns any thrown exception into
 * -1. Subclasses supply the three steps, the log tag and their OTA type, and share the context and
 * fetch URL given here.
 */
package com.allevan.android.goevent.goframework.ota;

import android.content.Context;
import android.util.Log;

/**
 * One over-the-air update step run by GOUpdateService: check, fetch, then apply.
 */
public abstract class GOAbstractUpdaterTask {
   protected final Context mContext;
   private final String fetchUrl;

   public GOAbstractUpdaterTask(Context context, String fetchUrl) {
      this.mContext = context;
      this.fetchUrl = fetchUrl;
   }

   protected String getFetchUrl() {
      return fetchUrl;
   }

   /** True when the server has something newer. */
   protected abstract boolean check() throws Exception;

   /** Downloads into a temporary place; above 0 when there is something to apply. */
   protected abstract int fetch() throws Exception;

   /** 1 when merged, -1 on a failure the next run may retry, -2 to stop the whole update. */
   protected abstract int apply() throws Exception;

   protected abstract int getOTAType();

   protected abstract String getLogTag();

   /**
    * Returns apply()'s result, 0 when there was nothing to apply, or -1 when a step threw (so the
    * next task still runs).
    */
   public int run() {
      try {
         // The && short-circuits: a false check() skips fetch(), and a fetch() of 0 or less skips
         // apply(); either way the result is 0.
         if (check() && fetch() > 0) {
            return apply();
         }
         return 0;
      } catch (Exception e) {
         Log.e(getLogTag(), "update failed", e);
         return -1;
      }
   }
}
