/*
 * A singleton manager for the mobile home screen that holds no data. It can be obtained through
 * from and reset along with the other managers, and its flush does nothing.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;

/**
 * The mobile home screen. It holds nothing: the app only creates and flushes it.
 */
public class GOMobileHomeScreenManager implements GOManager {

   private static GOMobileHomeScreenManager instance;

   private final Context context;

   private GOMobileHomeScreenManager(Context context) {
      // The application context is kept, as in the other managers, so no activity is retained.
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
   }

   public static GOMobileHomeScreenManager from(Context context) {
      if (instance == null) {
         instance = new GOMobileHomeScreenManager(context);
      }
      return instance;
   }

   @Override
   public void flush(Context context) {
   }
}
