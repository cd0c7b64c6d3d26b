// Stand-in for the Google Maps Android API, which is not served here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Abstract here, with each update a subclass; the real class is final.
 */
public abstract class CameraUpdate {
   CameraUpdate() {
   }

   // The new camera from the current one and the map size (px, with its density).
   abstract CameraPosition apply(CameraPosition current, int width, int height, float density);
}
