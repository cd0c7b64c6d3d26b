// Stand-in for the Google Maps Android API, which is not served here.
package com.google.android.gms.maps.model;

public interface TileProvider {
   Tile getTile(int x, int y, int zoom);
}
