/*
 * Lazily created single instance that keeps the application context, or the given one when that is
 * null; flush does nothing, so reloads leave it unchanged.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;

/**
 * Festival dates. It holds nothing: the app only creates and flushes it.
 */
public class GODateManager implements GOManager {

   private static GODateManager instance;

   private final Context context;

   private GODateManager(Context context) {
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
   }

   public static GODateManager from(Context context) {
      if (instance == null) {
         instance = new GODateManager(context);
      }
      return instance;
   }

   @Override
   public void flush(Context context) {
   }
}
