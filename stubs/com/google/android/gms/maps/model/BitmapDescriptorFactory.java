// Stand-in for the Google Maps Android API, which is not served here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
   private BitmapDescriptorFactory() {
   }

   public static BitmapDescriptor fromResource(int resourceId) {
      // The resource id is ignored and no image is loaded, unlike the real factory.
      return new BitmapDescriptor(null);
   }

   public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
      return new BitmapDescriptor(bitmap);
   }
}
