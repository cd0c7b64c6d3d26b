package com.allevan.android.goevent.goframework.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class FeedContract {

   public static final String CONTENT_AUTHORITY = "pt.optimus.optimusalive2011.feed";

   /**
    * All feed URIs hang off this root, so CONTENT_AUTHORITY must stay equal to the authority that
    * FeedProvider's matcher registers.
    */
   private static final Uri baseUri = Uri.parse( "content://" + CONTENT_AUTHORITY );

   public static class Rss implements BaseColumns {
      /** MIME type for lists of articles. */
      public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.goevent.rss";
      /** MIME type for individual articles. */
      public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/rss";

      /** Fully qualified URI for "rss" resources. */
      public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath( "rss" ).build();

      public static Uri buildRssUri( long rssId ) {
         if( rssId < 0 ) return null;
         return ContentUris.withAppendedId( CONTENT_URI, rssId );
      }

      /**
       * buildRssUriForType(3) yields .../rss/type/3, as FeedProvider matches it, and no range check is made on the type.
       */
      public static Uri buildRssUriForType( int type ) {
         return CONTENT_URI.buildUpon().appendPath( "type" ).appendPath(
             Integer.toString( type ) ).build();
      }
   };

   public static class Tweets implements BaseColumns {
      /** MIME type for lists of tweets. */
      public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.goevent.twitter";

      /** Fully qualified URI for "tweets" resources. */
      public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath( "tweets" ).build();

      public static Uri buildTweetUri( long tweetId ) {
         if( tweetId < 0 ) return null;
         return ContentUris.withAppendedId( CONTENT_URI, tweetId );
      }
   }
}
