/*
 * Holds a static in-memory map of session values; clear empties it while synchronized on the
 * class.
 */
package com.allevan.android.goevent.goframework.util;

import java.util.HashMap;

/** What the user did in this run of the app, kept in memory only; cleared at each start. */
public class GOUserSession {

   private static final HashMap<String, Object> values = new HashMap<>();

   private GOUserSession() {
   }

   public static synchronized void clear() {
      values.clear();
   }
}
