/*
 * Routes each of the three user-data URIs to its table through table(), which every operation
 * calls first, so unknown URIs throw. A query on the recommendations URI is redirected to the
 * view, with a default order. Other reads and all deletes use GCSelectionBuilder on the named
 * table, inserts use insertOrThrow or GCSQLiteUtils.insertAll, and updates pass the caller's
 * selection straight to SQLiteDatabase.update.
 */
package com.allevan.android.goevent.goframework.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCSelectionBuilder;

/**
 * Serves UserDataContract's URIs from UserDataDatabase. Unknown URIs throw
 * UnsupportedOperationException.
 */
public class UserDataProvider extends ContentProvider {

   private static final int FAVORITE_ACTIONS = 100;
   private static final int RECOMMENDATIONS = 200;
   private static final int RECOMMENDATIONS_FROMS = 300;

   private static final UriMatcher uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );

   static {
      uriMatcher.addURI( UserDataContract.CONTENT_AUTHORITY, "favorite_actions", FAVORITE_ACTIONS );
      uriMatcher.addURI( UserDataContract.CONTENT_AUTHORITY, "recommendations", RECOMMENDATIONS );
      uriMatcher.addURI( UserDataContract.CONTENT_AUTHORITY, "recommendations_froms", RECOMMENDATIONS_FROMS );
   }

   private UserDataDatabase database;

   private static String table( Uri uri ) {
      switch( uriMatcher.match( uri ) ) {
         case FAVORITE_ACTIONS:
            return "FavoriteActions";
         case RECOMMENDATIONS:
            return "Recommendations";
         case RECOMMENDATIONS_FROMS:
            return "RecommendationsFroms";
         default:
            throw new UnsupportedOperationException( "Unknown uri: " + uri );
      }
   }

   @Override
   public boolean onCreate() {
      database = new UserDataDatabase( getContext() );
      return true;
   }

   @Override
   public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder ) {
      // Called first even for recommendations, so an unknown URI throws before the view is chosen.
      String table = table( uri );
      if( uriMatcher.match( uri ) == RECOMMENDATIONS ) {
         // Perfect matches come first, so each group's rows are contiguous.
         table = UserDataDatabase.RECOMMENDATIONS_VIEW;
         // A caller's own order is kept, and only a null one gets this default. Example: rows
         // (PerfectMatch 0, Score 0.9) and (1, 0.2) come out with the 0.2 row first.
         if( sortOrder == null ) sortOrder = "PerfectMatch DESC, Score DESC";
      }
      return new GCSelectionBuilder().table( table ).where( selection, selectionArgs )
          .query( database.getReadableDatabase(), projection, sortOrder );
   }

   @Override
   public Uri insert( Uri uri, ContentValues values ) {
      long id = database.getWritableDatabase().insertOrThrow( table( uri ), null, values );
      // The returned URI is the request URI plus the new row id, e.g. .../favorite_actions/42;
      // insertOrThrow raises on failure, so no -1 is ever appended.
      return uri.buildUpon().appendPath( Long.toString( id ) ).build();
   }

   @Override
   public int bulkInsert( Uri uri, ContentValues[] values ) {
      return GCSQLiteUtils.insertAll( database.getWritableDatabase(), table( uri ), values );
   }

   @Override
   public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
      // A null selection updates every row of the table.
      return database.getWritableDatabase().update( table( uri ), values, selection, selectionArgs );
   }

   @Override
   public int delete( Uri uri, String selection, String[] selectionArgs ) {
      return new GCSelectionBuilder().table( table( uri ) ).where( selection, selectionArgs )
          .delete( database.getWritableDatabase() );
   }

   @Override
   public String getType( Uri uri ) {
      return null;
   }
}
