/*
 * Opens the local media store "gomultimedia.db" at schema version 9 and defines three tables,
 * Albums, Photos and Videos, each with an autoincrement _id and a goevent_id. Photos link to their
 * album through album_id. Upgrades keep no data: any older version is wiped and rebuilt empty, and
 * a version 8 database also loses four tables that are no longer created.
 */
package com.allevan.android.goevent.goframework.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MultimediaDatabase extends SQLiteOpenHelper {
   private static final String tag = MultimediaDatabase.class.getSimpleName();

   /**
    * Removes the whole database file through the context, so the next open runs onCreate and
    * builds the three tables afresh.
    */
   public static void delete( Context context ) {
      context.deleteDatabase( "gomultimedia.db" );
   }

   public MultimediaDatabase( Context context ) {
      super( context, "gomultimedia.db", null, 9 );
   }

   @Override
   public void onCreate( SQLiteDatabase db ) {
      db.execSQL( "CREATE TABLE "
          + "Albums" + " ("
          + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
          + "goevent_id" + " TEXT,"
          + "title" + " TEXT,"
          + "subtitle" + " TEXT,"
          + "image_url" + " TEXT,"
          + "can_upload" + " BOOLEAN,"
          + "can_comment" + " BOOLEAN,"
          + "sort_order" + " INTEGER,"
          + "nb_photos" + " INTEGER"
          + ")" );

      db.execSQL( "CREATE TABLE "
          + "Photos" + " ("
          + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
          + "goevent_id" + " TEXT,"
          // Reference to the album containing the photo
          + "album_id" + " INTEGER REFERENCES " + "Albums" + "(" + "_id" + "),"
          + "title" + " TEXT,"
          + "author" + " TEXT,"
          + "image_url" + " TEXT,"
          + "thumbnail_url" + " TEXT,"
          + "sort_order" + " INTEGER,"
          + "datetime" + " DATETIME"
          + ")" );

      db.execSQL( "CREATE TABLE "
          + "Videos" + " ("
          + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
          + "goevent_id" + " INTEGER,"
          + "title" + " TEXT,"
          + "copyright" + " TEXT,"
          + "video_url" + " TEXT,"
          + "thumbnail_url" + " TEXT,"
          + "datetime" + " DATETIME,"
          + "sort_order" + " INTEGER,"
          + "hosted_by" + " INTEGER"
          + ")" );

   }

   @Override
   public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
      Log.i( tag, "onUpgrade() from " + oldVersion + " to " + newVersion );
      // Only a database stored at version 8 has its legacy tables dropped; an earlier version
      // keeps them, because the step below touches only Albums, Photos and Videos.
      if( 8 == oldVersion ) {
         // removes legacy tables that are no longer used
         dropLegacyTables( db );
      }
      // Runs after the legacy step, so an upgrade from 8 drops the four legacy tables and then
      // recreates the three current tables empty; with version 9 set in the constructor, no
      // upgrade keeps any rows.
      if( oldVersion != 9 ) {
         Log.i( tag, "Destroying old data during upgrade" );

         db.execSQL( "DROP TABLE IF EXISTS Albums" );
         db.execSQL( "DROP TABLE IF EXISTS Photos" );
         db.execSQL( "DROP TABLE IF EXISTS Videos" );

         onCreate( db );
      }
   }

   /**
    * IF EXISTS makes each statement do nothing when that table is absent, so this runs without
    * error on any database.
    */
   private void dropLegacyTables( SQLiteDatabase database ) {

      database.execSQL( "DROP TABLE IF EXISTS Comments" );
      database.execSQL( "DROP TABLE IF EXISTS Podcasts" );
      database.execSQL( "DROP TABLE IF EXISTS Soundclouds" );
      database.execSQL( "DROP TABLE IF EXISTS DeezerTracks" );
   }
}
