// Stand-in for the Google Maps Android API, which is not served here.
package com.google.android.gms.maps;

public final class UiSettings {
   private boolean zoomControls = true, myLocationButton = true, compass = true;

   UiSettings() {
   }

   public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
   public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
   public void setCompassEnabled(boolean enabled) { compass = enabled; }
   public boolean isZoomControlsEnabled() { return zoomControls; }
   public boolean isMyLocationButtonEnabled() { return myLocationButton; }
   public boolean isCompassEnabled() { return compass; }
}
