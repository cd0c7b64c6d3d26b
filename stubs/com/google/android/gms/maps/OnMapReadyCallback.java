// Stand-in for the Google Maps Android API, which is not served here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
   void onMapReady(GoogleMap googleMap);
}
