// Stand-in for the Google Maps Android API, which is not served here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
   private CameraUpdateFactory() {
   }

   public static CameraUpdate newCameraPosition(final CameraPosition position) {
      return new CameraUpdate() {
         CameraPosition apply(CameraPosition c, int w, int h, float d) { return position; }
      };
   }

   public static CameraUpdate newLatLng(final LatLng target) {
      return new CameraUpdate() {
         CameraPosition apply(CameraPosition c, int w, int h, float d) { return new CameraPosition(target, c.zoom); }
      };
   }

   public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
      return new CameraUpdate() {
         CameraPosition apply(CameraPosition c, int w, int h, float d) { return new CameraPosition(target, zoom); }
      };
   }

   public static CameraUpdate zoomTo(final float zoom) {
      return new CameraUpdate() {
         CameraPosition apply(CameraPosition c, int w, int h, float d) { return new CameraPosition(c.target, zoom); }
      };
   }

   // Fits the bounds in the map less the padding (px), with 256 dp world tiles at zoom 0.
   public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
      return new CameraUpdate() {
         CameraPosition apply(CameraPosition c, int w, int h, float d) {
            double xSpan = (bounds.northeast.longitude - bounds.southwest.longitude) / 360 * 256;
            double ySpan = mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude);
            // On a map with no size yet, max(1, ...) still yields a zoom, which GoogleMap later
            // clamps to 2; the real map throws IllegalStateException for this update before
            // layout.
            double zx = Math.log(Math.max(1, (w - 2 * padding) / d) / xSpan) / Math.log(2);
            double zy = Math.log(Math.max(1, (h - 2 * padding) / d) / ySpan) / Math.log(2);
            return new CameraPosition(bounds.getCenter(), (float) Math.min(zx, zy));
         }
      };
   }

   private static double mercatorY(double latitude) {
      double s = Math.sin(Math.toRadians(latitude));
      return 128 - Math.log((1 + s) / (1 - s)) / 2 * 128 / Math.PI;
   }
}
