// Stand-in for the Google Maps Android API, which is not served here.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
   private TileProvider tileProvider;
   private float zIndex;

   public TileOverlayOptions tileProvider(TileProvider provider) { tileProvider = provider; return this; }
   public TileOverlayOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
   public TileProvider getTileProvider() { return tileProvider; }
   public float getZIndex() { return zIndex; }
}
