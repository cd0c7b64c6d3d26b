/*
 * Draws one friend on a Google map as a marker whose icon is the friend's picture, rounded by
 * Picasso and laid over a shadow bitmap. create places the marker with a default icon and links
 * the Friend to it through the marker id. The constructor starts the picture load, and a finished
 * load rebuilds the icon. The interpolator and both shadows are static, so the first create call
 * sets them for every marker. updateFriendInfos and setSelected rebuild the icon or move the
 * marker in place.
 */
package com.allevan.android.goevent.modules.googlemap.friends.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.allevan.android.goevent.modules.googlemap.GoogleMapUtils;
import com.allevan.android.goevent.modules.googlemap.friends.models.Friend;
import com.allevan.android.goevent.modules.googlemap.friends.utils.RoundedImageTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import pt.optimus.optimusalive2011.R;

/**
 * Friend Marker
 */
public class FriendMarker {

    private static GoogleMapUtils.LatLngInterpolator interpolator;
    /**
     * createMarkerIcon reads these widths, so create must have run once before any icon is built,
     * including for markers made with the public constructor.
     */
    private static Bitmap shadowNormal, shadowSelected;
    private Marker marker;
    private Friend friend;
    private Context context;
    /**
     * This starts as the default picture and is replaced by the loaded one. It is kept so
     * setSelected can rebuild the icon without loading the picture again.
     */
    private Bitmap icon;
    /**
     * MarkerTarget reads this field, so a picture that finishes loading late still gets the right
     * shadow.
     */
    private Boolean selected = false;
    /**
     * Picasso holds its targets weakly; this keeps the marker's target alive while a picture loads.
     */
    private MarkerTarget target;

    /**
     * Create a new FriendMarker, sharing the interpolator and shadows between all markers
     */
    public static FriendMarker create(Context context, GoogleMap googleMap, Friend friend){

        if(interpolator == null){
            interpolator = new GoogleMapUtils.LatLngInterpolator.Linear();
        }

        // Both shadows are decoded together, and only while both are still null.
        if(shadowNormal == null && shadowSelected == null){
            shadowNormal = BitmapFactory.decodeResource(context.getResources(), R.drawable.friends_finder_shadow_normal);
            shadowSelected = BitmapFactory.decodeResource(context.getResources(), R.drawable.friends_finder_shadow_selected);
        }

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(friend.getPostion());
        // The plain default drawable has no shadow. The shadowed icon appears only after a picture
        // load or a setSelected call.
        markerOptions.icon(
            BitmapDescriptorFactory.fromResource(
                R.drawable.friends_finder_facebook_default
            )
        );

        Marker marker = googleMap.addMarker(markerOptions);

        FriendMarker friendMarker = new FriendMarker(context, marker, friend);
        // The id is stored on the Friend so the Friend can be matched back to this marker.
        friend.setMarkerId(friendMarker.getId());

        return friendMarker;
    }

    public FriendMarker(Context context, Marker marker, Friend friend){
        this.marker = marker;
        this.friend = friend;
        this.context = context;

        // This is the fallback picture that setSelected uses if no load has finished yet.
        this.icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.friends_finder_facebook_default);

        Picasso.with(context)
               .load(friend.getPicture())
               .placeholder(R.drawable.friends_finder_facebook_default)
               .transform(new RoundedImageTransformation())
               .into(target = new MarkerTarget(marker));
    }

    public Friend getFriend(){
        return friend;
    }

    public void setFriend(Friend friend){this.friend = friend;}

    /**
     * Update friend info and animate move
     * @param friend the updated friend info
     */
    public void updateFriendInfos(Friend friend){

        // The incoming object receives the existing marker id. The held Friend keeps its own
        // identity, and upid is never copied.
        friend.setMarkerId(this.friend.getMarkerId());

        this.friend.setName(friend.getName());
        this.friend.setPicture(friend.getPicture());
        this.friend.setLastLocationUpdateDate(friend.getLastLocationUpdateDate());
        this.friend.setPostion(friend.getPostion());

        // Loading into the same target makes Picasso drop any load still pending for it, so only
        // the latest picture lands.
        Picasso.with(this.context)
               .load(this.friend.getPicture())
               .placeholder(R.drawable.friends_finder_facebook_default)
               .transform(new RoundedImageTransformation())
               .into(target);

        // This moves the existing marker to the new position. No marker is added or removed.
        GoogleMapUtils.animateMarker(
            marker,
            friend.getPostion(),
            interpolator
        );
    }

    public String getId(){
        return marker.getId();
    }

    public Marker getMarker(){return marker;}

    /**
     * Set marker selection state
     * @param isSelected selection state
     */
    public void setSelected(Boolean isSelected){
        this.selected = isSelected;
        try {
            // If setIcon throws IllegalArgumentException, the marker keeps its previous icon.
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(icon, selected)));
        } catch (IllegalArgumentException e){}
    }

    /**
     * Create the custom marker bitmap from maker icon and shadow
     * @param icon the marker bitmap
     * @param selected selection state
     * @return a marker bitmap
     */
    private Bitmap createMarkerIcon(Bitmap icon, Boolean selected){

        // The picture is scaled to 73% of the shadow width when selected and to 90% otherwise,
        // then centred horizontally. For a 100 px shadow, unselected gives 90 px with an offset of
        // (100-90)/2 = 5, and selected gives 73 px with an offset of 27/2 = 13.
        Bitmap shadow = selected ? shadowSelected :shadowNormal;
        int shadowSize = selected ? shadowSelected.getWidth() : shadowNormal.getWidth();

        int sizeScaled ;
        if(selected){
            sizeScaled = (int) (shadowSize * 0.73);
        } else {
            sizeScaled = (int) (shadowSize * 0.90);
        }

        int shadowImageDelta  = (shadowSize - sizeScaled) / 2;

        // The picture is forced to a square without filtering, whatever its original aspect ratio.
        icon = Bitmap.createScaledBitmap(icon, sizeScaled, sizeScaled, false);
        Bitmap combineBitmap = Bitmap.createBitmap(shadow.getWidth(), shadow.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combineBitmap);

        // The picture is painted first, 2 px from the top, and the shadow over it, so the picture
        // shows only through the shadow's transparent areas.
        canvas.drawBitmap(icon, shadowImageDelta, 2, null);
        canvas.drawBitmap(shadow, 0, 0, null);

        return combineBitmap;
    }

    /**
     * Target loading the image from server with PICASSO
     */
    private class MarkerTarget implements Target{

        private Marker marker;

        public MarkerTarget(Marker marker){
            this.marker = marker;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

            // The loaded bitmap is kept so that later selection changes reuse it.
            FriendMarker.this.icon = bitmap;

            try {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(FriendMarker.this.icon, selected)));
            } catch (IllegalArgumentException e){}
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
        }
    }
}
