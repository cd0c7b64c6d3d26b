/*
 * A Parcelable description of one playable item: its audio type, a session id from the list URL,
 * the stream URL, and track, artist and album details. The session id is fixed at construction,
 * while the other fields are set later. The Parcel constructor must read the fields in exactly the
 * order writeToParcel writes them.
 */
package com.allevan.android.goevent.goframework.audio;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class GOAudioTrackItem implements Parcelable {

   /**
    * May be null; parceling writes and reads it by enum name, with null kept as null.
    */
   private final GOAudioConstants.AudioType type;
   private final int sessionId;
   private String trackUrl;
   private String trackName;
   private String artistName;
   private String albumName;
   private String shareURL;
   private String albumImageURL;
   private String albumThumbnailURL;
   private String artistImageURL;
   private String artistThumbnailURL;
   private long trackDuration;
   private int trackId;

   /** sourceUrl is the list (session) URL; it is also the track URL until setTrackUrl. */
   public GOAudioTrackItem(GOAudioConstants.AudioType type, String sourceUrl) {
      this.type = type;
      // Derived once from the source URL, so changing the track URL later keeps the item in the
      // same session.
      this.sessionId = GOAudioUtils.getSessionID(sourceUrl);
      this.trackUrl = sourceUrl;
   }

   private GOAudioTrackItem(Parcel in) {
      final String typeName = in.readString();
      // valueOf needs the exact constant name written by writeToParcel.
      type = typeName == null ? null : GOAudioConstants.AudioType.valueOf(typeName);
      sessionId = in.readInt();
      trackUrl = in.readString();
      trackName = in.readString();
      artistName = in.readString();
      albumName = in.readString();
      shareURL = in.readString();
      albumImageURL = in.readString();
      albumThumbnailURL = in.readString();
      artistImageURL = in.readString();
      artistThumbnailURL = in.readString();
      trackDuration = in.readLong();
      trackId = in.readInt();
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(type == null ? null : type.name());
      out.writeInt(sessionId);
      out.writeString(trackUrl);
      out.writeString(trackName);
      out.writeString(artistName);
      out.writeString(albumName);
      out.writeString(shareURL);
      out.writeString(albumImageURL);
      out.writeString(albumThumbnailURL);
      out.writeString(artistImageURL);
      out.writeString(artistThumbnailURL);
      out.writeLong(trackDuration);
      out.writeInt(trackId);
   }

   @Override
   public int describeContents() {
      // The item holds no file descriptors.
      return 0;
   }

   public static final Creator<GOAudioTrackItem> CREATOR = new Creator<GOAudioTrackItem>() {
      @Override
      public GOAudioTrackItem createFromParcel(Parcel in) {
         return new GOAudioTrackItem(in);
      }

      @Override
      public GOAudioTrackItem[] newArray(int size) {
         return new GOAudioTrackItem[size];
      }
   };

   public int getSessionId() {
      return sessionId;
   }

   public boolean isLiveItem() {
      // A null type counts as not live.
      return type != null && type.isRadio();
   }

   public String getTrackUrl() {
      return trackUrl;
   }

   public void setTrackUrl(String trackUrl) {
      this.trackUrl = trackUrl;
   }

   public String getTrackName() {
      return trackName;
   }

   public void setTrackName(String trackName) {
      this.trackName = trackName;
   }

   public String getArtistName() {
      return artistName;
   }

   public void setArtistName(String artistName) {
      this.artistName = artistName;
   }

   public void setAlbumName(String albumName) {
      this.albumName = albumName;
   }

   public String getShareURL() {
      return shareURL;
   }

   public void setShareURL(String shareURL) {
      this.shareURL = shareURL;
   }

   public void setAlbumImageURL(String albumImageURL) {
      this.albumImageURL = albumImageURL;
   }

   public void setAlbumThumbnailURL(String albumThumbnailURL) {
      this.albumThumbnailURL = albumThumbnailURL;
   }

   public void setArtistImageURL(String artistImageURL) {
      this.artistImageURL = artistImageURL;
   }

   public void setArtistThumbnailURL(String artistThumbnailURL) {
      this.artistThumbnailURL = artistThumbnailURL;
   }

   /** The picture to show and share: the album's, else the artist's. */
   public String getImageURL() {
      // With no album image this falls back to the artist image; both null gives null.
      return albumImageURL != null ? albumImageURL : artistImageURL;
   }

   public void setTrackId(int trackId) {
      this.trackId = trackId;
   }

   public void setTrackDuration(long ms) {
      this.trackDuration = ms;
   }

   public long getTrackDurationAsLong() {
      return trackDuration;
   }

   /** "m:ss", or "" when the length is unknown (live). */
   public String getTrackDuration() {
      // Zero or negative, e.g. live streams, gives "".
      if (trackDuration <= 0) return "";
      final long s = trackDuration / 1000;
      // For example 185000 ms gives s = 185, so "3:05". Minutes are not wrapped into hours:
      // 3900000 ms gives "65:00".
      return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
   }
}
