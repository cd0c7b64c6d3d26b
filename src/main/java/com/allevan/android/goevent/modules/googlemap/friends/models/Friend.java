/*
 * Holds one friend's name, map position, picture reference and last location update time, along
 * with the id of the map marker drawn for them. FriendMarker.create stores that marker id here,
 * and updateFriendInfos copies newer values onto a stored instance through the setters.
 */
package com.allevan.android.goevent.modules.googlemap.friends.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * Friend finder model
 */
public class Friend {

    /**
     * The location post in FriendsFinderService writes its coordinates under the latitude and
     * longitude keys.
     */
    public static String JSON_KEY_NAME = "name";
    public static String JSON_KEY_LATITUDE = "latitude";
    public static String JSON_KEY_LONGITUDE = "longitude";
    public static String JSON_KEY_PICTURE = "picture";
    public static String JSON_KEY_LAST_LOC_UPDATE = "last_location_update";

    /**
     * The pattern has a literal T between the date and the time and has no time zone or fraction
     * part.
     */
    public static String LAST_LOC_UPDATE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private String name;
    private LatLng position;
    private String picture;
    private Date lastLocationUpdateDate;

    private String upid;
    /**
     * marker id on the map associated with this friend
     */
    private String markerId;

    /**
     * Leaves every field null. upid has no setter, so it can only be given through the other
     * constructor.
     */
    public Friend(){}

    /**
     * markerId is not set here. It stays null until FriendMarker.create assigns it.
     */
    public Friend(String upid, String name, LatLng postion, String picture, Date lastLocationUpdateDate) {
        this.upid = upid;
        this.name = name;
        this.position = postion;
        this.picture = picture;
        this.lastLocationUpdateDate = lastLocationUpdateDate;
    }

    public String getUpid() {
        return upid;
    }

    public String getName() {
        return name;
    }

    public LatLng getPostion() {
        return position;
    }

    public String getPicture() {
        return picture;
    }

    public Date getLastLocationUpdateDate() {
        return lastLocationUpdateDate;
    }

    public String getMarkerId() {
        return markerId;
    }

    public void setMarkerId(String markerId) {
        this.markerId = markerId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPostion(LatLng postion) {
        this.position = postion;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setLastLocationUpdateDate(Date lastLocationUpdateDate) {
        this.lastLocationUpdateDate = lastLocationUpdateDate;
    }


}
