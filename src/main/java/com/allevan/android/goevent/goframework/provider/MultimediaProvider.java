/*
 * Maps its one URI, .../videos, to the Videos table through table(). Every operation calls table()
 * first, so an unknown URI fails before the database is touched. Queries and deletes pass the
 * caller's selection through GCSelectionBuilder, and inserts go through insertOrThrow or
 * GCSQLiteUtils.insertAll. The MultimediaDatabase helper is built in onCreate() and opens its
 * connection only when first asked for.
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
 * Serves MultimediaContract's videos from MultimediaDatabase. Other URIs throw
 * UnsupportedOperationException.
 */
public class MultimediaProvider extends ContentProvider {

   private static final int VIDEOS = 300;

   /**
    * With NO_MATCH as the root code, match() returns -1 for any URI not added below, which table()
    * then rejects.
    */
   private static final UriMatcher uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );

   static {
      uriMatcher.addURI( MultimediaContract.CONTENT_AUTHORITY, "videos", VIDEOS );
   }

   private MultimediaDatabase database;

   private static String table( Uri uri ) {
      if( uriMatcher.match( uri ) != VIDEOS ) {
         throw new UnsupportedOperationException( "Unknown uri: " + uri );
      }
      return "Videos";
   }

   @Override
   public boolean onCreate() {
      database = new MultimediaDatabase( getContext() );
      return true;
   }

   @Override
   public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder ) {
      return new GCSelectionBuilder().table( table( uri ) ).where( selection, selectionArgs )
          .query( database.getReadableDatabase(), projection, sortOrder );
   }

   @Override
   public Uri insert( Uri uri, ContentValues values ) {
      // insertOrThrow raises SQLException on a constraint failure instead of returning -1, so the
      // URI built below always carries a real row id.
      long id = database.getWritableDatabase().insertOrThrow( table( uri ), null, values );
      return MultimediaContract.Videos.buildVideoUri( id );
   }

   @Override
   public int bulkInsert( Uri uri, ContentValues[] values ) {
      return GCSQLiteUtils.insertAll( database.getWritableDatabase(), table( uri ), values );
   }

   @Override
   public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
      return 0;
   }

   @Override
   public int delete( Uri uri, String selection, String[] selectionArgs ) {
      return new GCSelectionBuilder().table( table( uri ) ).where( selection, selectionArgs )
          .delete( database.getWritableDatabase() );
   }

   @Override
   public String getType( Uri uri ) {
      // Called only for its check, so an unknown URI throws here instead of being given the videos
      // type.
      table( uri );
      return MultimediaContract.Videos.CONTENT_TYPE;
   }
}
