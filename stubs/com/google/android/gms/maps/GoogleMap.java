// Stand-in for the Google Maps Android API, which is not served here.
// It draws nothing: it keeps what the app adds, the camera, and calls its listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
   public static final int MAP_TYPE_NONE = 0;
   public static final int MAP_TYPE_NORMAL = 1;

   public interface OnCameraChangeListener {
      void onCameraChange(CameraPosition position);
   }

   public interface OnMarkerClickListener {
      boolean onMarkerClick(Marker marker);
   }

   public interface CancelableCallback {
      void onFinish();
      void onCancel();
   }

   private final View view;
   private final Handler handler = new Handler(Looper.getMainLooper());
   private final UiSettings uiSettings = new UiSettings();
   private final List<Marker> markers = new ArrayList<>();
   private final List<TileOverlay> tileOverlays = new ArrayList<>();
   private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
   private boolean myLocationEnabled, laidOut;
   private int nextMarkerId;
   private OnCameraChangeListener cameraListener;
   private OnMarkerClickListener markerListener;

   GoogleMap(View view) {
      this.view = view;
      // Like the real map, the first camera change comes once the map view has a size.
      view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
         @Override
         public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
            if (!laidOut && r > l && b > t) {
               laidOut = true;
               cameraChanged(null);
            }
         }
      });
   }

   public Marker addMarker(MarkerOptions options) {
      Marker marker = new Marker("m" + nextMarkerId++, options, markers);
      markers.add(marker);
      return marker;
   }

   // Drawing only.
   public void addCircle(CircleOptions options) {
   }

   public TileOverlay addTileOverlay(TileOverlayOptions options) {
      TileOverlay overlay = new TileOverlay(options);
      tileOverlays.add(overlay);
      return overlay;
   }

   public void clear() {
      for (Marker marker : new ArrayList<>(markers)) marker.remove();
      tileOverlays.clear();
   }

   /**
    * The type is ignored here; the real map changes what it draws.
    */
   public void setMapType(int type) { }
   public UiSettings getUiSettings() { return uiSettings; }
   /**
    * This stub only records the flag; the real map throws SecurityException when the app lacks
    * location permission.
    */
   public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
   public boolean isMyLocationEnabled() { return myLocationEnabled; }

   // The last GPS fix the system has, while the my-location layer is on; none without the permission.
   public Location getMyLocation() {
      if (!myLocationEnabled) return null;
      LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
      try {
         return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      } catch (SecurityException e) {
         return null;
      }
   }

   public void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraListener = listener; }
   public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerListener = listener; }
   public CameraPosition getCameraPosition() { return camera; }

   public void moveCamera(CameraUpdate update) {
      animateCamera(update, null);
   }

   public void animateCamera(CameraUpdate update) {
      animateCamera(update, null);
   }

   /**
    * The duration is dropped and onCancel is never called; the real map animates over the duration
    * and cancels an animation that a later camera move interrupts.
    */
   public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
      animateCamera(update, callback);
   }

   // The camera is set at once; the listener and callback run from the main looper, as after a frame.
   public void animateCamera(CameraUpdate update, CancelableCallback callback) {
      CameraPosition next = update.apply(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
      camera = new CameraPosition(next.target, Math.max(2f, Math.min(21f, next.zoom)));
      cameraChanged(callback);
   }

   private void cameraChanged(final CancelableCallback callback) {
      final CameraPosition position = camera;
      handler.post(new Runnable() {
         @Override
         public void run() {
            if (cameraListener != null) cameraListener.onCameraChange(position);
            if (callback != null) callback.onFinish();
         }
      });
   }

   // Test hook: a tap on a marker. Unconsumed taps show the info window and centre the marker.
   public boolean clickMarker(Marker marker) {
      if (!markers.contains(marker) || !marker.isVisible()) return false;
      if (markerListener != null && markerListener.onMarkerClick(marker)) return true;
      marker.showInfoWindow();
      animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
      return false;
   }

   /**
    * The real map has no such getters; these copies let tests inspect what the app added.
    */
   public List<Marker> getMarkers() { return new ArrayList<>(markers); }
   public List<TileOverlay> getTileOverlays() { return new ArrayList<>(tileOverlays); }
}
