/*
 * Serves the feed database through three content URIs: all articles, articles of one rss_type, and
 * all tweets. Each URI is matched to a table and, for typed articles, to an extra rss_type filter
 * taken from the path. Reads and deletes go through GCSelectionBuilder over the helper created in
 * onCreate, so every method needs onCreate to have run first. A bulk insert of articles replaces
 * all rows of one type in a single transaction. Tweets instead accumulate, skip duplicates and are
 * trimmed to the newest 500.
 */
package com.allevan.android.goevent.goframework.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.allevan.android.goevent.gcframework.util.GCSelectionBuilder;

import java.util.Arrays;
import java.util.List;

public class FeedProvider extends ContentProvider {
   private static final String tag = FeedProvider.class.getSimpleName();

   /**
    * Created in onCreate; the helper opens the SQLite file lazily on the first getWritableDatabase
    * or getReadableDatabase call.
    */
   private FeedDatabase database;

   private static final int RSS = 100;
   private static final int RSS_FEEDS = 101;
   private static final int TWEETS = 200;

   private static final UriMatcher uriMatcher = buildUriMatcher();

   private static UriMatcher buildUriMatcher() {
      final UriMatcher matcher = new UriMatcher( UriMatcher.NO_MATCH );

      matcher.addURI( FeedContract.CONTENT_AUTHORITY, "rss", RSS );
      // # matches digits only, so .../rss/type/3 matches RSS_FEEDS, while a non-numeric type
      // matches nothing and makes query, insert, delete and getType throw.
      matcher.addURI( FeedContract.CONTENT_AUTHORITY, "rss/type/#", RSS_FEEDS );
      matcher.addURI( FeedContract.CONTENT_AUTHORITY, "tweets", TWEETS );

      return matcher;
   }

   @Override
   public int bulkInsert( Uri uri, ContentValues[] values ) {
      Log.v( tag, "bulkInsert(uri=" + uri + ", values=" + values + ")" );

      final SQLiteDatabase db = database.getWritableDatabase();
      int returnCount = 0;
      long oldheaderId = -1;
      switch( uriMatcher.match( uri ) ) {
         case RSS:
         case RSS_FEEDS:
            // An empty array returns 0 before the first value is read for its type.
            if( values.length == 0 ) return 0;
            // Only supports inserting a bunch of values with the same rss_type
            final int rssType = values[0].getAsInteger( "rss_type" );
            // The query, delete and inserts below all use the database cached by the same helper,
            // so the old rows of this type are removed and the new ones added in one transaction.
            // If anything throws, endTransaction rolls back and the old rows stay.
            db.beginTransaction();
            try {
               Cursor currentCursor = query( uri, RssQuery.PROJECTION, "rss_type" + "=" +
                   rssType, null, RssQuery.SORT_ORDER );

               // Counts only rows beyond what this type held before, never below zero: 5 values
               // over 3 existing rows returns 2, while 2 values over 3 existing rows returns 0.
               if( ( values.length - currentCursor.getCount() ) > 0 ) {
                  returnCount = values.length - currentCursor.getCount();
               } else {
                  returnCount = 0;
               }

               currentCursor.close();
               // Delete old items
               delete( uri, "rss_type" + "=" + rssType, null );

               // insert returns -1 on failure instead of throwing, so a bad row is skipped without
               // aborting the replacement.
               for( ContentValues v : values ) {
                  db.insert( "Rss", null, v );
               }

               db.setTransactionSuccessful();
            } finally {
               db.endTransaction();
            }

            return returnCount;

         case TWEETS:
            // Tweets are accumulated: rows that already exist fail to insert, and the
            // oldest tweets are evicted once the capacity is exceeded.
            Cursor tweetinfo =
                query( uri, TwitterQuery.PROJECTION, null, null, TwitterQuery.SORT_ORDER );
            // With created_at DESC the first row is the newest tweet, and its _id becomes
            // oldheaderId. An empty table leaves oldsize at 0.
            final int oldsize;
            // A null cursor is treated the same as an empty table, leaving oldheaderId at -1.
            if( tweetinfo != null ) {
               if( tweetinfo.moveToFirst() ) {
                  oldheaderId = tweetinfo.getLong( TwitterQuery._ID );
                  oldsize = tweetinfo.getCount();
               } else {
                  // no tweet is inserted yet
                  oldsize = 0;
               }
               tweetinfo.close();
            } else {
               // no tweet is inserted yet
               oldsize = 0;
            }
            db.beginTransaction();
            try {
               int rows = 0;
               // insertOrThrow raises SQLException for a row breaking a constraint, such as an _id
               // already stored. The catch skips that row and keeps the loop and transaction
               // going, so rows counts only tweets actually added.
               for( ContentValues v : values ) {
                  try {
                     long id = db.insertOrThrow( "Tweets", null, v );
                     if( id != -1 ) {
                        rows++;
                     }
                  } catch( SQLException e ) {
                     /* Something went wrong while inserting, specially the tweet exists and
                    * we have a unique constraint exception
                    */
                  }
               }


               // The previous newest tweet gets header_flag 1 only when every value was added and
               // the table held tweets before. One duplicate in the batch leaves the flags
               // unchanged, and an empty array counts as all added.
               if( rows == values.length && oldheaderId != -1 ) {
                  Log.v( tag, "bulkInsert add header" );
                  ContentValues update = new ContentValues();
                  update.put( "header_flag", 1 );
                  db.update( "Tweets", update,
                      "_id" + "=" + oldheaderId, null );

               }

               db.setTransactionSuccessful();
               returnCount = rows;
            } finally {
               db.endTransaction();
            }
            // Keeps at most 500 tweets: with 480 stored and 30 added, the total of 510 exceeds the
            // cap, so the oldest 10 by created_at are removed. Eviction runs in its own
            // transaction after the inserts have been committed, and created_at is TEXT, so oldest
            // means first in string order.
            int capacity = 500;
            if( ( oldsize + returnCount ) > capacity ) {
               Log.v( tag, "DELETE" );
               db.beginTransaction();
               try {
                  Log.v( tag, "DELETE" );
                  db.execSQL(
                      "DELETE FROM " + "Tweets" + " WHERE " + "_id" + " IN " +
                          "(SELECT " + "_id" + " FROM " + "Tweets" +
                          " ORDER BY " + TwitterQuery.SORT_ORDER_DELETE +
                          " LIMIT ?)", new String[]{
                      Integer.toString( ( oldsize + returnCount ) - capacity )} );
                  db.setTransactionSuccessful();

               } finally {
                  db.endTransaction();
               }
            }

            return returnCount;

         default:
            //Do nothing
      }

      // Only unmatched URIs reach here; the default ContentProvider.bulkInsert calls insert for
      // each value, and insert throws UnsupportedOperationException for them.
      return super.bulkInsert( uri, values );
   }

   @Override
   public Uri insert( Uri uri, ContentValues values ) {
      Log.v( tag, "insert(uri=" + uri + ")" );
      final SQLiteDatabase db = database.getWritableDatabase();

      Uri result = null;
      long id;

      // Both article URIs add to Rss and return null, and a typed URI does not set rss_type, which
      // must come in the values. Only tweets return a URI, built from the new row id.
      // insertOrThrow lets a constraint failure reach the caller.
      switch( uriMatcher.match( uri ) ) {
         case RSS:
            db.insertOrThrow( "Rss", null, values );
            break;
         case RSS_FEEDS:
            db.insertOrThrow( "Rss", null, values );

            break;
         case TWEETS:
            id = db.insertOrThrow( "Tweets", null, values );
            result = FeedContract.Tweets.buildTweetUri( id );

            break;
         default:
            throw new UnsupportedOperationException( "Unknown uri: " + uri );
      }

      return result;
   }

   @Override
   public int delete( Uri uri, String selection, String[] selectionArgs ) {
      Log.v( tag, "delete(uri=" + uri + ", selection=" + selection
          + ", selectionArgs=" + Arrays.toString( selectionArgs ) + ")" );
      final SQLiteDatabase db = database.getWritableDatabase();
      GCSelectionBuilder builder = new GCSelectionBuilder();
      int retCount = 0;

      final int match = uriMatcher.match( uri );
      final List<String> path = uri.getPathSegments();
      switch( match ) {
         case RSS:

            builder.table( "Rss" )
                .where( selection, selectionArgs );
            retCount = builder.delete( db );
            break;

         case RSS_FEEDS:
            // For .../rss/type/3 the segments are rss, type and 3, so index 2 is the type, bound
            // as an argument next to the caller's selection.
            String feedType = path.get( 2 ) ;
            builder.table( "Rss" )
                .where( "rss_type" + "=?", feedType )
                .where( selection, selectionArgs );
            retCount = builder.delete( db );
            break;
         case TWEETS:
            builder.table( "Tweets" )
                .where( selection, selectionArgs );
            retCount = builder.delete( db );
            break;
         default:
            throw new UnsupportedOperationException( "Unknown uri: " + uri );
      }

      return retCount;
   }

   @Override
   public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder ) {
      Log.v( tag,
          "query(uri=" + uri + ", proj=" + Arrays.toString( projection ) + ")" );

      final SQLiteDatabase db = database.getReadableDatabase();
      Cursor retCursor = null;
      final GCSelectionBuilder builder = new GCSelectionBuilder();

      final int match = uriMatcher.match( uri );
      final List<String> path = uri.getPathSegments();
      switch( match ) {
         case RSS:

            builder.table( "Rss" )
                .where( selection, selectionArgs );
            retCursor = builder.query( db, projection, sortOrder );
            break;

         case RSS_FEEDS:
            String feedType = path.get( 2 ) ;
            builder.table( "Rss" )
                .where( "rss_type" + "=?", feedType )
                .where( selection, selectionArgs );
            retCursor = builder.query( db, projection, sortOrder );
            break;

         case TWEETS:
            builder.table( "Tweets" )
                .where( selection, selectionArgs );
            retCursor = builder.query( db, projection, sortOrder );
            break;
         default:
            throw new UnsupportedOperationException( "Unknown uri: " + uri );
      }
      return retCursor;
   }

   @Override
   public int update( Uri uri, ContentValues values, String selection,
                      String[] selectionArgs ) {
      return 0;
   }

   @Override
   public String getType( Uri uri ) {
      // Both article URIs report the list MIME type, since no single-row URI is matched.
      final int match = uriMatcher.match( uri );

      String type = null;
      switch( match ) {
         case RSS:
         case RSS_FEEDS:
            type = FeedContract.Rss.CONTENT_TYPE;
            break;

         case TWEETS:
            type = FeedContract.Tweets.CONTENT_TYPE;
            break;
         default:
            throw new UnsupportedOperationException( "Unknown uri: " + uri );
      }
      return type;
   }

   @Override
   public boolean onCreate() {
      // Returning true reports a successful start; the database file is opened only when first
      // used.
      database = new FeedDatabase( getContext() );
      return true;
   }

   /**
    * Each index constant is that column's position in PROJECTION, so reordering the array requires
    * renumbering them.
    */
   public interface RssQuery {
      String SORT_ORDER = "date" + " DESC";
      String SORT_ORDER_DELETE = "date" + " ASC";
      String[] PROJECTION = new String[]{"_id", "title",
          "subtitle", "thumbnail_url", "image_url", "content",
          "content_url", "rss_type", "date", "priority",
          "header_flag"};

      int _ID = 0;
      int TITLE = 1;
      int SUBTITLE = 2;
      int THUMBNAIL_URL = 3;
      int IMAGE_URL = 4;
      int CONTENT = 5;
      int CONTENT_URL = 6;
      int TYPE = 7;
      int DATE = 8;
      int PRIORITY = 9;
      int HEADER_FLAG = 10;
   }

   /**
    * Same layout for Tweets: bulkInsert reads the newest tweet's id through _ID under SORT_ORDER
    * and evicts oldest first with SORT_ORDER_DELETE.
    */
   public interface TwitterQuery {
      String SORT_ORDER = "created_at" + " DESC";
      String SORT_ORDER_DELETE = "created_at" + " ASC";
      String[] PROJECTION = new String[]{"_id", "user_name",
          "user_id", "text", "created_at",
          "profile_image_url", "header_flag"};

      int _ID = 0;
      int AUTHOR = 1;
      int AUTHOR_ID = 2;
      int TEXT = 3;
      int DATE = 4;
      int IMAGE_URL = 5;
      int HEADER = 6;

   }
}
