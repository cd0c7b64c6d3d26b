/*
 * Holds one process-wide tutorial manager, which from() creates on first call and returns ever
 * after; with Type empty and no state, flush() has nothing to write.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;

/**
 * The one-time tutorials; GOUtils.getTutorialKey(Type) names the flag that marks one as shown.
 * No tutorial is defined: Type has no value and the manager holds nothing.
 */
public class GOTutorialManager implements GOManager {

   public enum Type {
   }

   private static GOTutorialManager instance;

   private final Context context;

   private GOTutorialManager(Context context) {
      // Prefers the application context, so the static instance does not keep the caller's
      // activity alive.
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
   }

   public static GOTutorialManager from(Context context) {
      if (instance == null) {
         instance = new GOTutorialManager(context);
      }
      return instance;
   }

   @Override
   public void flush(Context context) {
   }
}
