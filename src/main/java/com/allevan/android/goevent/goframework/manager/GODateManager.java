package com.allevan.android.goevent.goframework.manager;

import android.content.Context;

/**
 * Festival dates. The tree only creates and flushes it: it holds nothing yet.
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
