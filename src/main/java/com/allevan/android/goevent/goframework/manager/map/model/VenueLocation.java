/*
 * Immutable holder of one venue id and the latitude and longitude that replace that venue's own
 * position on the map whose venueLocations array holds this object.
 */
package com.allevan.android.goevent.goframework.manager.map.model;

/**
 * A venue's position on one map (a row of VenuesLocations); it overrides the venue's own GPS
 * position there.
 */
public class VenueLocation {
   private final int venueId;
   private final double latitude;
   private final double longitude;

   public VenueLocation(int mapId, int venueId, double latitude, double longitude) {
      this.venueId = venueId;
      this.latitude = latitude;
      this.longitude = longitude;
   }

   public int getVenueId() {
      return venueId;
   }

   public double getLatitudeOverride() {
      return latitude;
   }

   public double getLongitudeOverride() {
      return longitude;
   }
}
