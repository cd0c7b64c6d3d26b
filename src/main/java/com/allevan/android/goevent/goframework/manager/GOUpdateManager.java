/*
 * Decides when GOUpdateService may start, through one shared instance: update() starts it only
 * when none is running, the last one ended at least an hour ago, and the network is up. The
 * service reports back through finish() or error(), which both clear running and stamp the end
 * time, so both success and failure wait the same interval.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.allevan.android.goevent.gcframework.util.GCNetworkUtils;
import com.allevan.android.goevent.goframework.ota.GOUpdateService;

/**
 * Starts the schedule and images update (GOUpdateService) when one is due: not while one runs, and
 * at most once an hour. Touches neither the config nor the database: GOSQLiteProvider calls it.
 */
public class GOUpdateManager implements GOManager {

   private static final String TAG = "UpdateManager";
   private static final long UPDATE_INTERVAL = 3600000L;

   private static GOUpdateManager instance;

   private final Context context;
   private boolean running;
   /** -1 until the first update ends, so the first update() starts one. */
   private long lastUpdateTime = -1;

   private GOUpdateManager(Context context) {
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
   }

   public static GOUpdateManager from(Context context) {
      if (instance == null) {
         instance = new GOUpdateManager(context);
      }
      return instance;
   }

   public synchronized void update() {
      // Example: an update that ended at elapsed time 10,000,000 ms blocks starts until 13,600,000
      // ms; elapsedRealtime counts from boot, so changing the wall clock does not shift this.
      if (running || lastUpdateTime != -1 && lastUpdateTime + UPDATE_INTERVAL > SystemClock.elapsedRealtime()
            || !GCNetworkUtils.isNetworkAvailable(context)) {
         return;
      }
      // Set before the service starts, so any call made before finish() or error() returns early.
      running = true;
      context.startService(new Intent(context, GOUpdateService.class));
   }

   /** The service stopped on a fatal error; the next try waits for the interval. */
   public synchronized void error() {
      Log.w(TAG, "Update failed");
      running = false;
      lastUpdateTime = SystemClock.elapsedRealtime();
   }

   public synchronized void finish() {
      running = false;
      lastUpdateTime = SystemClock.elapsedRealtime();
   }

   public int getCurrentDatabaseVersion() {
      return GOUpdateService.getCurrentDatabaseVersion(context);
   }

   public int getCurrentImagesVersion() {
      return GOUpdateService.getCurrentImagesVersion(context);
   }

   /** Called by the running service itself after a merge, so the update state is kept. */
   @Override
   public void flush(Context context) {
   }
}
