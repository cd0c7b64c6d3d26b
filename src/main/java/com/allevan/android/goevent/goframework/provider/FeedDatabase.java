/*
 * Opens the local feed store "gofeed.db" at schema version 1 and defines its two tables: Rss for
 * articles and Tweets for cached tweets. FeedProvider reads and writes them by these exact table
 * and column names. Nothing is migrated, so an upgrade from any other version throws both tables
 * away and builds them again empty.
 */
package com.allevan.android.goevent.goframework.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FeedDatabase extends SQLiteOpenHelper {
   private static final String tag = FeedDatabase.class.getSimpleName();

   /**
    * Removes the whole database file through the context, so the next open runs onCreate again and
    * rebuilds both tables.
    */
   public static void delete( Context context ) {
      context.deleteDatabase( "gofeed.db" );
   }

   public FeedDatabase( Context context ) {
      super( context, "gofeed.db", null, 1 );
   }

   @Override
   public void onCreate( SQLiteDatabase db ) {
      Log.d( tag, "onCreate()" );

      db.execSQL( "CREATE TABLE "
          + "Rss" + " ("
          + "_id" + " INTEGER PRIMARY KEY,"
          + "title" + " TEXT,"
          + "subtitle" + " TEXT,"
          + "content" + " TEXT,"
          + "content_url" + " TEXT,"
          + "thumbnail_url" + " TEXT,"
          + "image_url" + " TEXT,"
          + "date" + " DATE,"
          + "rss_type" + " INTEGER,"
          + "priority" + " INTEGER DEFAULT 0,"
          + "header_flag" + " INTEGER DEFAULT 0"
          + ")" );

      // _id is the only key of Tweets, so a tweet inserted again with the same _id is rejected;
      // FeedProvider's bulk insert catches that failure and skips the row.
      db.execSQL( "CREATE TABLE "
          + "Tweets" + " ("
          + "_id" + " INTEGER PRIMARY KEY,"
          + "user_name" + " TEXT,"
          + "user_id" + " INTEGER,"
          + "text" + " TEXT,"
          + "created_at" + " TEXT,"
          + "profile_image_url" + " TEXT,"
          + "header_flag" + " INTEGER DEFAULT 0"
          + ")" );
   }

   @Override
   public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
      Log.d( tag, "onUpgrade() from " + oldVersion + " to " + newVersion );

      Log.d( tag, "After upgrade logic, at version " + oldVersion );
      // Any stored version other than 1 drops Rss and Tweets and recreates them, losing every row.
      if( oldVersion != 1 ) {
         Log.i( tag, "Destroying old data during upgrade" );

         db.execSQL( "DROP TABLE IF EXISTS Rss" );
         db.execSQL( "DROP TABLE IF EXISTS Tweets" );

         onCreate( db );
      }
   }
}
