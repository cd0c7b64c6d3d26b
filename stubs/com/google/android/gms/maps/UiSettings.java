// Stand-in for the Google Maps Android API, which is not served here.
package com.google.android.gms.maps;

// Drawing only: the map draws no controls.
public final class UiSettings {
   UiSettings() {
   }

   public void setZoomControlsEnabled(boolean enabled) { }
   public void setMyLocationButtonEnabled(boolean enabled) { }
   public void setCompassEnabled(boolean enabled) { }
}
