// Stand-in for the Google Maps Android API, which is not served here.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
   private final String id;
   private final List<Marker> owner;
   private LatLng position;
   private BitmapDescriptor icon;
   private String title;
   private boolean visible = true, removed;

   // Made by GoogleMap.addMarker, which passes its marker list.
   public Marker(String id, MarkerOptions options, List<Marker> owner) {
      this.id = id;
      this.owner = owner;
      position = options.position;
      icon = options.icon;
   }

   public String getId() { return id; }
   public LatLng getPosition() { return position; }
   public void setPosition(LatLng position) { this.position = position; }
   public BitmapDescriptor getIcon() { return icon; }
   public String getTitle() { return title; }
   public void setTitle(String title) { this.title = title; }
   public boolean isVisible() { return visible; }
   public void setVisible(boolean visible) { this.visible = visible; }

   // Drawing only.
   public void setSnippet(String snippet) {
   }

   /**
    * Does nothing here; the Maps API shows the info window.
    */
   public void showInfoWindow() {
   }

   /**
    * Ignored here, as is setAnchor; the Maps API uses both when drawing.
    */
   public void setFlat(boolean flat) {
   }

   public void setAnchor(float u, float v) {
   }

   public void setIcon(BitmapDescriptor icon) {
      if (removed) throw new IllegalArgumentException("marker " + id + " was removed");
      this.icon = icon;
   }

   public void remove() {
      removed = true;
      owner.remove(this);
   }
}
