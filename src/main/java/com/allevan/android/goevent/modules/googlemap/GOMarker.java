/*
 * Wraps one Google Maps marker together with the venue data it shows (a VenueInfos), an optional
 * venue tag, a detail type and a landmark flag. The two create methods add the marker to the map,
 * and the VenueInfos variant also copies the title and snippet onto it. setSelected builds the
 * marker's icon. It first looks up a bitmap in ImageCache under a key made from the tag id and the
 * pin state. If none is found, createPinIcon tints the base pin with the tag color and stacks the
 * tag image (or a default centre) and a shadow over it, then caches the result. The filter cache
 * and Paint are static, so every marker shares them.
 */
package com.allevan.android.goevent.modules.googlemap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOTagManager;

import greendroid.image.ImageCache;

import java.io.Serializable;
import java.util.Locale;

import pt.optimus.optimusalive2011.R;

public class GOMarker
{
    /**
     * Image name pattern filled with the tag id and an image suffix; id 7 with suffix "map" gives
     * "venuetag_7_map".
     */
    public static final String MAPS_TAG_IMG_FMT = "venuetag_%s_%s";
    /**
     * Filters keyed by the ARGB color int, each created once per color and reused by every marker.
     */
    private static SparseArray<ColorFilter> filterCache = new SparseArray<>();
    /**
     * Shared Paint whose color filter is replaced before each tinted draw in loadTintedPin.
     */
    private static Paint paint = new Paint();

    private final Marker marker;
    private GOTagManager.VenueTag tag;
    private GOMarker.VenueInfos venueInfos;
    private int venueDetailType;
    private boolean landmark;

    /**
     * Resolves the tag image by name through GOImageManager; setSelected treats a null result as
     * "no tag image" and falls back to the default pin centre.
     */
    public static final BitmapDrawable getTagDrawable(Context context, int id, String imageSuffix) {
        return (BitmapDrawable)GOImageManager.from(context).getImageDrawable(String.format(Locale.US, MAPS_TAG_IMG_FMT, new Object[]{Integer.valueOf(id), imageSuffix}));
    }

    /**
     * Only the position is set here; the VenueInfos comes from the private no-arg constructor, so
     * every field, coordinates included, stays null until the setters fill them.
     */
    public static GOMarker create(GoogleMap map, LatLng position) {
        Marker marker = map.addMarker((new MarkerOptions()).position(position));
        return new GOMarker(marker);
    }

    /**
     * Both coordinates are required because they become the marker position; the constructor then
     * copies the title and subtitle to the marker's title and snippet.
     */
    public static GOMarker create(GoogleMap map, GOMarker.VenueInfos venueInfos) {
        if(venueInfos.latitude != null && venueInfos.longitude != null) {
            Marker marker = map.addMarker((new MarkerOptions()).position(new LatLng(venueInfos.latitude.doubleValue(), venueInfos.longitude.doubleValue())));
            return new GOMarker(marker, venueInfos);
        } else {
            throw new IllegalArgumentException("Latittude or Longitude cannot be null in VenueInfos");
        }
    }

    /**
     * SRC_IN keeps the source's alpha and replaces its color, so the pin shape survives but is
     * painted entirely in the tint.
     */
    private static ColorFilter getColorFilter(int color) {
        ColorFilter filter = filterCache.get(color);
        if(filter == null) {
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            filterCache.put(color, filter);
        }

        return filter;
    }

    GOMarker(Marker marker) {
        this.venueInfos = new GOMarker.VenueInfos();
        this.marker = marker;
    }

    GOMarker(Marker marker, GOMarker.VenueInfos venueInfos) {
        this.venueInfos = venueInfos;
        this.marker = marker;
        this.marker.setTitle(venueInfos.venueTitle);
        this.marker.setSnippet(venueInfos.venueSubtitle);
    }

    public void setIcon(BitmapDescriptor bitmapDescriptor)
    {
        marker.setIcon(bitmapDescriptor);
    }

    public String getId() {
        return marker.getId();
    }

    public void setVenueId(int venueId) {
        this.venueInfos.venueId = venueId;
    }

    public void setVenueTitle(String venueTitle) {
        this.venueInfos.venueTitle = venueTitle;
    }

    public void setVenueSubtitle(String venueSubtitle) {
        this.venueInfos.venueSubtitle = venueSubtitle;
    }

    public void setVenueDetailType(int venueDetailType) {
        this.venueDetailType = venueDetailType;
    }

    public int getVenueDetailType() {
        return this.venueDetailType;
    }

    public void setLandmark(boolean landmark) {
        this.landmark = landmark;
    }

    public double getLatitude() {
        return this.venueInfos.getLatitude();
    }

    public double getLongitude() {
        return this.venueInfos.getLongitude();
    }

    public void setVenuePhotoSuffix(String venuePhotoSuffix) {
        this.venueInfos.venuePhotoSuffix = venuePhotoSuffix;
    }

    public void setTag(GOTagManager.VenueTag tag) {
        this.tag = tag;
    }

    public void remove() {
        this.marker.remove();
    }

    public Marker getMarker() {
        return this.marker;
    }

    public void setVisible(boolean b)
    {
        marker.setVisible(b);
    }

    /**
     * Decodes the resource and draws it through the shared paint into a new ARGB_8888 bitmap of
     * the same size. The decoded source is recycled, so the caller owns only the returned bitmap.
     */
    private static Bitmap loadTintedPin(Resources resources, int iconId, int tint)
    {
        Bitmap sourcePin = BitmapFactory.decodeResource(resources, iconId);
        paint.setColorFilter(getColorFilter(tint));
        Bitmap destBitmap = Bitmap.createBitmap(sourcePin.getWidth(), sourcePin.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(destBitmap);
        canvas.drawBitmap(sourcePin, 0, 0, paint);
        sourcePin.recycle();
        return destBitmap;
    }

    /**
     * Draw order is pin, then tag, then shadow over both at the origin; the output takes the pin's
     * size, so anything outside it is clipped. The pin is recycled here, but the tag and shadow
     * are not.
     */
    private static Bitmap composePinBitmap(Bitmap pin, Bitmap tag, Bitmap shadow, int xOffset, int yOffset)
    {
        Bitmap destBitmap = Bitmap.createBitmap(pin.getWidth(), pin.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(destBitmap);
        canvas.drawBitmap(pin, 0f, 0f, null);
        // Centres the tag horizontally, then nudges it; a pin 60 wide with a tag 30 wide and
        // xOffset -1 gives x = 30 - 15 - 1 = 14.
        canvas.drawBitmap(tag, pin.getWidth()/2 - tag.getWidth()/2 + xOffset, yOffset, null);
        canvas.drawBitmap(shadow, 0f, 0f, null);
        pin.recycle();
        return destBitmap;
    }

    private static Bitmap createPinIcon(Context context, int tintColor, Bitmap tag, boolean selected)
    {
        final int pinIconId = selected ? R.drawable.maps_default_pin_selected : R.drawable.maps_default_pin;
        final int tagAnchorIcon = selected ? R.drawable.maps_default_pin_center_selected : R.drawable.maps_default_pin_center;

        // A tint of 0 means "no color given" and switches to the theme's button background, so
        // fully transparent black can never be requested as a tint.
        tintColor = tintColor != 0 ? tintColor : GOColorManager.from(context).getColor("button_background");

        Bitmap pin = loadTintedPin(context.getResources(), pinIconId, tintColor);
        // Without a tag image, the default centre bitmap is drawn with zero offsets and no
        // scaling.
        Bitmap tagAnchor = tag != null ? tag : BitmapFactory.decodeResource(context.getResources(), tagAnchorIcon);
        Bitmap shadow = BitmapFactory.decodeResource(context.getResources(), selected ? R.drawable.maps_pin_shadow_selected : R.drawable.maps_pin_shadow);

        int yOffset = 0;
        int xOffset = 0;

        // A real tag image is shifted one pixel left and down by a dimension resource; in the
        // normal state it is also scaled to 75%, e.g. 40x40 becomes 30x30.
        if (tag != null) {
            xOffset = -1;
            yOffset = context.getResources().getDimensionPixelOffset(selected ? R.dimen.maps_pin_tag_image_offset_selected : R.dimen.maps_pin_tag_image_offset);

            if (!selected) {
                tagAnchor = Bitmap.createScaledBitmap(tagAnchor, Math.round(0.75f * tagAnchor.getWidth()), Math.round(0.75f * tagAnchor.getHeight()), false);
            }
        }

        return  composePinBitmap(pin, tagAnchor, shadow, xOffset, yOffset);
    }

    /**
     * The ordinal is part of the icon cache key (SELECTED 0, NORMAL 1), so reordering these
     * constants changes which cached bitmaps are found.
     */
    private enum PinState
    {
        SELECTED,
        NORMAL
    }

    public String getVenueTitle()
    {
        return this.venueInfos.venueTitle;
    }

    public String getVenueSubtitle()
    {
        return this.venueInfos.venueSubtitle;
    }

    public String getVenuePhotoSuffix() {
        return this.venueInfos.venuePhotoSuffix;
    }

    public GOTagManager.Tag getTag()
    {
        return this.tag;
    }

    public int getVenueId()
    {
        return this.venueInfos.venueId;
    }

    public void setSelected(Context context, boolean selected)
    {
        // Non-flat and anchored at bottom centre, so the pin tip sits on the marker position.
        marker.setFlat(false);

        PinState pinState = selected ? PinState.SELECTED : PinState.NORMAL;
        marker.setAnchor(0.5f, 1.0f);

        // A tag with id 5 in the normal state gives "map_pin_5_1", and an untagged selected pin
        // gives "map_pin_0". The key holds only the tag id, so all markers sharing a tag id reuse
        // one bitmap whatever their tag color.
        String iconId = tag == null ? String.format(Locale.US, "map_pin_%d", pinState.ordinal()) : String.format(Locale.US, "map_pin_%d_%d", tag.id, pinState.ordinal());

        Bitmap pinBitmap = ImageCache.from(context).get(iconId);
        // Rebuilds when the cache has nothing or holds a bitmap that has since been recycled.
        if(pinBitmap == null || pinBitmap.isRecycled())
        {
            int pinColor = 0;
            Bitmap tagImage = null;

            if (tag != null)
            {
                BitmapDrawable bitmapDrawable = getTagDrawable(context, tag.id, tag.imageSuffix);
                tagImage = bitmapDrawable != null ? bitmapDrawable.getBitmap() : null;
                pinColor = tag.color;
            }

            pinBitmap = createPinIcon(context, pinColor, tagImage, selected);
            ImageCache.from(context).put(iconId, pinBitmap);
        }

        marker.setIcon(BitmapDescriptorFactory.fromBitmap(pinBitmap));
    }

    /**
     * Venue data kept with boxed fields so that each value can be absent; it implements
     * Serializable so it can be passed along in serialized form.
     */
    public static class VenueInfos implements Serializable
    {
        private Integer venueId;
        private Double latitude;
        private Double longitude;
        private String venueTitle;
        private String venueSubtitle;
        private String venuePhotoSuffix;

        /**
         * Auto-unboxing throws NullPointerException when the latitude was never set; the same
         * holds for getLongitude.
         */
        public double getLatitude()
        {
            return this.latitude;
        }

        public double getLongitude()
        {
            return this.longitude;
        }

        public Integer getVenueId()
        {
            return this.venueId;
        }

        /**
         * Only the id is known; every other field is explicitly null.
         */
        public VenueInfos(Integer venueId)
        {
            this.venueId = venueId;

            this.latitude = null;
            this.longitude = null;
            this.venueTitle = null;
            this.venueSubtitle = null;
            this.venuePhotoSuffix = null;
        }

        public VenueInfos(Double latitude, Double longitude, Integer venueId, String venueTitle, String venueSubtitle, String venuePhotoSuffix)
        {
            this.latitude = latitude;
            this.longitude = longitude;
            this.venueId = venueId;
            this.venueTitle = venueTitle;
            this.venueSubtitle = venueSubtitle;
            this.venuePhotoSuffix = venuePhotoSuffix;
        }

        /**
         * Used by GOMarker(Marker), leaving every field null until the GOMarker setters fill them.
         */
        private VenueInfos()
        {
        }
    }
}
