/*
 * Declares the authority that UserDataProvider registers, plus one content URI per table, each
 * being the base URI with a single path segment. BaseColumns gives every class the _id and _count
 * column names.
 */
package com.allevan.android.goevent.goframework.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * URIs of the user's own data: favourite actions journaled for the account sync, and the music
 * recommender's results. Served by UserDataProvider from UserDataDatabase.
 */
public class UserDataContract {

   /**
    * Used both to build baseUri and in UserDataProvider's matcher, so the URIs built here always
    * match there.
    */
   public static final String CONTENT_AUTHORITY = "pt.optimus.optimusalive2011.userdata";

   private static final Uri baseUri = Uri.parse( "content://" + CONTENT_AUTHORITY );

   /** Columns: object_id, type, timestamp (ms), added (0/1), must_sync (0/1). */
   public static class FavoriteActions implements BaseColumns {
      public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath( "favorite_actions" ).build();
   }

   /**
    * Insert columns: object_id, type, title, score, perfect_match (0/1), photo_suffix. A query
    * answers _id (the object id), Type, Title, PerfectMatch, PhotoSuffix and ReferencedBy, perfect
    * matches first.
    */
   public static class Recommendations implements BaseColumns {
      /**
       * Inserts on this URI go to the Recommendations table, while queries are answered from
       * UserDataDatabase.RECOMMENDATIONS_VIEW.
       */
      public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath( "recommendations" ).build();
   }

   /** Columns: title, origin, id, type, recommended_id, recommended_type. */
   public static class RecommendationsFroms implements BaseColumns {
      public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath( "recommendations_froms" ).build();
   }
}
