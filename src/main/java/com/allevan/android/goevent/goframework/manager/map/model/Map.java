/*
 * Keeps one map's settings, fixed at construction, together with a venueLocations array that
 * starts empty. The array is shared with callers through its getter, so entries are added from
 * outside, after the Map exists.
 */
package com.allevan.android.goevent.goframework.manager.map.model;

import android.util.SparseArray;

/**
 * One row of the Maps table (its sort order only orders the list); GOMapManager fills its venue
 * locations, keyed by venue id.
 */
public class Map {
   private final int id;
   private final String name;
   private final boolean showGoogleMap;
   private final double centerLatitude;
   private final double centerLongitude;
   private final int centerRadius;
   private final boolean friendFinder;
   private final boolean hasOverlay;
   private final float overlayMinZoom;
   private final float overlayMaxZoom;
   /**
    * Keyed by venue id; SparseArray takes int keys without boxing, and get() for a venue with no
    * entry returns null.
    */
   private final SparseArray<VenueLocation> venueLocations = new SparseArray<VenueLocation>();

   /**
    * showGoogleMap and hasOverlay are Boolean objects unboxed into primitive fields, so passing
    * null for either throws a NullPointerException here.
    */
   public Map(int id, String name, Boolean showGoogleMap, double centerLatitude, double centerLongitude,
         int centerRadius, boolean friendFinder, int sortOrder, Boolean hasOverlay, float overlayMinZoom,
         float overlayMaxZoom) {
      this.id = id;
      this.name = name;
      this.showGoogleMap = showGoogleMap;
      this.centerLatitude = centerLatitude;
      this.centerLongitude = centerLongitude;
      this.centerRadius = centerRadius;
      this.friendFinder = friendFinder;
      this.hasOverlay = hasOverlay;
      this.overlayMinZoom = overlayMinZoom;
      this.overlayMaxZoom = overlayMaxZoom;
   }

   public int getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public boolean hasGeolocatedBackground() {
      return showGoogleMap;
   }

   public boolean hasOvelray() {
      return hasOverlay;
   }

   public boolean isFriendFinderActivated() {
      return friendFinder;
   }

   public double getCenterLatitude() {
      return centerLatitude;
   }

   public double getCenterLongitude() {
      return centerLongitude;
   }

   /** In metres. */
   public int getCenterRadius() {
      return centerRadius;
   }

   public float getOverlayMinZoomLevel() {
      return overlayMinZoom;
   }

   public float getOverlayMaxZoomLevel() {
      return overlayMaxZoom;
   }

   /**
    * Returns the live array, not a copy: a caller that puts an entry changes this map's state for
    * every other reader.
    */
   public SparseArray<VenueLocation> getVenueLocations() {
      return venueLocations;
   }
}
