// Stand-in for the Google Maps Android API, which is not served here.
package com.google.android.gms.maps.model;

// Drawing only: the map draws no circles.
public final class CircleOptions {
   public CircleOptions center(LatLng center) { return this; }
   public CircleOptions radius(double radius) { return this; }
   public CircleOptions strokeColor(int color) { return this; }
   public CircleOptions fillColor(int color) { return this; }
}
