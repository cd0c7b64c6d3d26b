package com.allevan.android.goevent.goframework.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class MultimediaContract {

   /**
    * This authority differs from FeedContract's, so these URIs never match FeedProvider's matcher.
    */
   public static final String CONTENT_AUTHORITY = "pt.optimus.optimusalive2011.multimedia";

   private static final Uri baseUri = Uri.parse( "content://" + CONTENT_AUTHORITY );

   public static class Albums implements BaseColumns {
      /** MIME type for lists of albums. */
      public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.goevent.album";
      /** MIME type for individual albums. */
      public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.goevent.album";

      /** Fully qualified URI for "album" resources. */
      public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath( "albums" ).build();

      public static Uri buildAlbumUri( long albumId ) {
         if( albumId < 0 ) return null;
         return CONTENT_URI.buildUpon().appendPath( Long.toString( albumId ) ).build();
      }
   }

   public static class Photos implements BaseColumns {
      /** MIME type for lists of photos. */
      public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.goevent.photo";
      /** MIME type for individual photos. */
      public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.goevent.photo";

      /** Fully qualified URI for "photo" resources. */
      public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath( "photos" ).build();

      /**
       * A negative id gives null. Otherwise buildPhotoUri(42) yields .../photos/42.
       */
      public static Uri buildPhotoUri( long photoId ) {
         if( photoId < 0 ) return null;
         return CONTENT_URI.buildUpon().appendPath( Long.toString( photoId ) ).build();
      }

      /**
       * This URI is nested under the album, not under photos: albumId 7 yields
       * .../albums/7/photos. A negative id gives null.
       */
      public static Uri buildPhotosForAlbumUri( long albumId ) {
         if( albumId < 0 ) return null;
         return Albums.CONTENT_URI.buildUpon().appendPath( Long.toString( albumId ) )
             .appendPath( "photos" ).build();
      }
   }


   public static class Videos implements BaseColumns {
      /** MIME type for lists of videos. */
      public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.goevent.video";
      /** MIME type for individual videos. */
      public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.goevent.video";

      /** Fully qualified URI for "video" resources. */
      public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath( "videos" ).build();

      public static Uri buildVideoUri( long videoId ) {
         if( videoId < 0 ) return null;
         return CONTENT_URI.buildUpon().appendPath( Long.toString( videoId ) ).build();
      }
   }

   /**
    * Unlike the other types, this one has no BaseColumns and no id builder, only the list URI.
    */
   public static class Youtube {
      /** MIME type for lists of videos. */
      public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.goevent.youtube";
      /** MIME type for individual videos. */
      public static final String CONTENT_ITEM_TYPE =
          "vnd.android.cursor.item/vnd.goevent.youtube";

      /** Fully qualified URI for "youtube" resources. */
      public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath( "youtube" ).build();
   }
}
