// Stand-in for the Google Maps Android API, which is not served here.
package com.google.android.gms.maps.model;

import java.util.HashMap;
import java.util.Map;

public final class TileOverlay {
   private final TileOverlayOptions options;
   private final Map<String, Tile> cache = new HashMap<>();

   // Made by GoogleMap.addTileOverlay.
   public TileOverlay(TileOverlayOptions options) {
      this.options = options;
   }

   public float getZIndex() { return options.getZIndex(); }
   /**
    * The real overlay has no getter for its provider; here tests read it back.
    */
   public TileProvider getTileProvider() { return options.getTileProvider(); }

   public void clearTileCache() {
      cache.clear();
   }

   // Test hook: the tile the map would draw at x/y/zoom, asked of the provider once until the cache is cleared.
   public Tile getTile(int x, int y, int zoom) {
      String key = zoom + "/" + x + "/" + y;
      if (!cache.containsKey(key)) cache.put(key, options.getTileProvider().getTile(x, y, zoom));
      return cache.get(key);
   }
}
