/*
 * Creates the user-data SQLite file at schema version 1 on first open. FavoriteActions journals
 * favourite changes, Recommendations and RecommendationsFroms hold the recommender's output, and
 * RECOMMENDATIONS_VIEW joins them for UserDataProvider. delete() removes the file by the same name
 * the constructor opens.
 */
package com.allevan.android.goevent.goframework.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDataDatabase extends SQLiteOpenHelper {

   /** The recommendations as UserDataProvider answers them, with the titles that led to each. */
   static final String RECOMMENDATIONS_VIEW = "RecommendationsView";

   public static void delete( Context context ) {
      // Removes the file together with its SQLite side files; no row-level cleanup is needed
      // first.
      context.deleteDatabase( "gouserdata.db" );
   }

   public UserDataDatabase( Context context ) {
      super( context, "gouserdata.db", null, 1 );
   }

   @Override
   public void onCreate( SQLiteDatabase db ) {
      db.execSQL( "CREATE TABLE FavoriteActions ("
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + "object_id INTEGER,"
          + "type INTEGER,"
          + "timestamp INTEGER,"
          + "added INTEGER,"
          + "must_sync INTEGER"
          + ")" );

      db.execSQL( "CREATE TABLE Recommendations ("
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + "object_id INTEGER,"
          + "type INTEGER,"
          + "title TEXT,"
          + "score REAL,"
          + "perfect_match INTEGER,"
          + "photo_suffix TEXT"
          + ")" );

      db.execSQL( "CREATE TABLE RecommendationsFroms ("
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + "title TEXT,"
          + "origin TEXT,"
          + "id INTEGER,"
          + "type INTEGER,"
          + "recommended_id INTEGER,"
          + "recommended_type INTEGER"
          + ")" );

      // Each recommendation row becomes one view row, with its object id as _id. ReferencedBy
      // joins, with ', ', the titles of the RecommendationsFroms rows that point at the same
      // object id and type, and is NULL when there are none. Example: two from-rows titled A and B
      // give "A, B", though GROUP_CONCAT does not fix the order.
      db.execSQL( "CREATE VIEW " + RECOMMENDATIONS_VIEW + " AS SELECT"
          + " r.object_id AS _id, r.type AS Type, r.title AS Title,"
          + " r.perfect_match AS PerfectMatch, r.photo_suffix AS PhotoSuffix, r.score AS Score,"
          + " (SELECT GROUP_CONCAT(f.title, ', ') FROM RecommendationsFroms f"
          + " WHERE f.recommended_id = r.object_id AND f.recommended_type = r.type) AS ReferencedBy"
          + " FROM Recommendations r" );
   }

   @Override
   public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
   }
}
