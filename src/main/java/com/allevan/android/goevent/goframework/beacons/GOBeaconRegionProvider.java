/*
 * Parses the beacons configuration JSON into GOBeaconRegion objects, each with its alert triggers,
 * once at construction. Callers can list the regions or look up the one matching a scanned iBeacon
 * region. Parsing stops at the first error, keeping the regions already added.
 */
package com.allevan.android.goevent.goframework.beacons;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.allevan.android.goevent.goframework.beacons.model.GOBeaconRegion;
import com.allevan.android.goevent.goframework.beacons.model.trigger.GOBeaconTrigger;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Reads the regions of the beacons_config value:
 * {"regions":[{"id","uuid","major","minor","triggers":[{"id","mode":"onEnter"|"onExit",
 * "type":"alert","title","message","button"}]}]}. Triggers of another type are skipped; a missing
 * or malformed config gives no region (or those read before the error).
 */
public class GOBeaconRegionProvider<T> {
   private static final String TAG = GOBeaconRegionProvider.class.getSimpleName();

   /**
    * Filled only by the constructor; the getter hands out this same list.
    */
   private final List<GOBeaconRegion<T>> regions = new ArrayList<>();

   public GOBeaconRegionProvider(Context context, String beaconsConfig) {
      // Null or "" gives no regions without logging.
      if (TextUtils.isEmpty(beaconsConfig)) {
         return;
      }
      try {
         JSONArray jsonRegions = new JSONObject(beaconsConfig).getJSONArray("regions");
         for (int i = 0; i < jsonRegions.length(); i++) {
            JSONObject jsonRegion = jsonRegions.getJSONObject(i);
            List<GOBeaconTrigger> triggers = new ArrayList<>();
            // A region without "triggers" gets an empty trigger list.
            JSONArray jsonTriggers = jsonRegion.optJSONArray("triggers");
            for (int j = 0; jsonTriggers != null && j < jsonTriggers.length(); j++) {
               JSONObject t = jsonTriggers.getJSONObject(j);
               // optString gives "" for a missing type, so such triggers are skipped too.
               if ("alert".equals(t.optString("type"))) {
                  // A mode other than onEnter or onExit makes valueOf throw
                  // IllegalArgumentException. That ends parsing, so this region and all later ones
                  // are dropped.
                  triggers.add(new GOBeaconTrigger(t.getString("id"), GOBeaconTrigger.TriggerMode.valueOf(t.getString("mode")),
                        t.getString("title"), t.getString("message"), t.getString("button")));
               }
            }
            // The region is added only after all its triggers are read, so a failing region is
            // never half added.
            regions.add(new GOBeaconRegion<T>(jsonRegion.getString("id"), UUID.fromString(jsonRegion.getString("uuid")),
                  jsonRegion.getInt("major"), jsonRegion.getInt("minor"), triggers));
         }
      } catch (JSONException | IllegalArgumentException e) {
         Log.e(TAG, "bad beacons_config", e);
      }
   }

   public Collection<GOBeaconRegion<T>> getGoBeaconRegion() {
      return regions;
   }

   /** The configured region with the same uuid, major and minor; null when none. */
   public GOBeaconRegion<T> findGoBeaconRegion(IBeaconRegion region) {
      for (GOBeaconRegion<T> r : regions) {
         // A linear scan; with duplicate uuid, major and minor, the first configured region wins.
         if (r.getUuid().equals(region.getProximity()) && r.getMajor() == region.getMajor() && r.getMinor() == region.getMinor()) {
            return r;
         }
      }
      return null;
   }
}
