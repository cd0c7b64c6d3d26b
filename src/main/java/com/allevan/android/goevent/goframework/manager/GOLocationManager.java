/*
 * Sends the user's position to GOMetricsManager as a "position" user event without requesting live
 * updates. It reads the last known fix of each enabled provider and keeps the most recent one. It
 * holds no state, so flush has nothing to do.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * The user's position for metrics: the freshest last known location of the enabled providers.
 */
public class GOLocationManager implements GOManager {

   private static GOLocationManager instance;

   private final Context context;

   private GOLocationManager(Context context) {
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
   }

   public static GOLocationManager from(Context context) {
      if (instance == null) {
         instance = new GOLocationManager(context);
      }
      return instance;
   }

   /** Callers check the location permission first; without a known position nothing is sent. */
   public void updateUserMetricPosition() {
      final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      if (lm == null) return;
      Location best = null;
      try {
         // getProviders(true) lists only the enabled providers.
         for (String provider : lm.getProviders(true)) {
            final Location location = lm.getLastKnownLocation(provider);
            // The newest fix wins by time alone, e.g. a network fix at t=2000 beats a GPS fix at
            // t=1000 even when the GPS fix is more precise.
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
         }
      } catch (SecurityException e) {
         return;
      }
      if (best == null) return;
      final Bundle params = new Bundle();
      params.putDouble("latitude", best.getLatitude());
      params.putDouble("longitude", best.getLongitude());
      GOMetricsManager.from(context).sendUserEvent("position", params);
   }

   @Override
   public void flush(Context context) {
   }
}
