/*
 * Static helpers for map geometry. computeOffset moves a point a given distance along a great
 * circle. animateMarker slides a marker to a new position, asking a LatLngInterpolator to blend
 * the start and end points on each animation frame.
 */
package com.allevan.android.goevent.modules.googlemap;

import android.animation.ValueAnimator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/** Spherical offsets and marker moves for the maps. */
public class GoogleMapUtils {

   /**
    * Mean Earth radius in metres; distances are divided by it to get angles in radians.
    */
   private static final double EARTH_RADIUS = 6371009;
   private static final long MARKER_ANIMATION_MS = 1000;

   /** Gives a point between a (fraction 0) and b (fraction 1). */
   public interface LatLngInterpolator {
      LatLng interpolate(float fraction, LatLng a, LatLng b);

      class Linear implements LatLngInterpolator {
         @Override
         public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            // For example, going from 170 to -170 the raw delta -340 becomes 20. At fraction 1
            // this gives 190, which LatLng wraps to -170.
            double lngDelta = b.longitude - a.longitude;
            // Goes the short way across the 180th meridian.
            if (Math.abs(lngDelta) > 180) lngDelta -= Math.signum(lngDelta) * 360;
            // Latitude is blended linearly with no wrap, since it stays within -90..90.
            return new LatLng((b.latitude - a.latitude) * fraction + a.latitude, lngDelta * fraction + a.longitude);
         }
      }
   }

   /** The point at distance metres from from, towards heading degrees clockwise from north. */
   public static LatLng computeOffset(LatLng from, double distance, double heading) {
      // Angular distance in radians; for example, 1000 m gives about 0.000157.
      final double d = distance / EARTH_RADIUS;
      final double h = Math.toRadians(heading);
      final double lat = Math.toRadians(from.latitude);
      final double lng = Math.toRadians(from.longitude);
      // Spherical destination-point formula: sinLat yields the new latitude and atan2 the
      // longitude change. Heading 0 moves north and 90 moves east.
      final double sinLat = Math.sin(lat) * Math.cos(d) + Math.cos(lat) * Math.sin(d) * Math.cos(h);
      final double toLat = Math.asin(sinLat);
      final double toLng = lng + Math.atan2(Math.sin(h) * Math.sin(d) * Math.cos(lat), Math.cos(d) - Math.sin(lat) * sinLat);
      return new LatLng(Math.toDegrees(toLat), Math.toDegrees(toLng));
   }

   /** Moves the marker to finalPosition over a second; call on the main thread. */
   public static void animateMarker(final Marker marker, final LatLng finalPosition, final LatLngInterpolator interpolator) {
      final LatLng start = marker.getPosition();
      // With no start or no end there is nothing to interpolate. The marker jumps straight to the
      // end, or stays put when the end is null.
      if (start == null || finalPosition == null) {
         if (finalPosition != null) marker.setPosition(finalPosition);
         return;
      }
      // The fraction runs from 0 to 1 over MARKER_ANIMATION_MS. Each frame sets the interpolated
      // position from the start captured once above, so the last frame lands on finalPosition.
      final ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
      animator.setDuration(MARKER_ANIMATION_MS);
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
         @Override
         public void onAnimationUpdate(ValueAnimator animation) {
            marker.setPosition(interpolator.interpolate(animation.getAnimatedFraction(), start, finalPosition));
         }
      });
      animator.start();
   }
}
