/*
 * Exercises the feed content provider through the application's ContentResolver under Robolectric,
 * in one test whose steps build on each other. RSS rows are inserted per type, replaced by a later
 * batch of the same type, then queried, sorted, typed and deleted. Tweets are then bulk-inserted
 * in three batches to check that repeats are skipped and which row is marked as a header. The
 * static helpers build rows with the column names the provider reads and count and close cursors,
 * so each assertion compares one number. Order matters throughout: every assertion depends on the
 * rows the earlier calls left behind.
 */
package com.allevan.android.goevent.goframework.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class FeedProviderTest {

   /**
    * Builds one RSS row whose title is derived from the id (id 7 gives "t7"), which lets the
    * sort-order check identify a row by its title alone.
    */
   private static ContentValues rss( long id, int type, String date ) {
      ContentValues v = new ContentValues();
      v.put( "_id", id );
      v.put( "title", "t" + id );
      v.put( "rss_type", type );
      v.put( "date", date );
      return v;
   }

   private static ContentValues tweet( long id, String createdAt ) {
      ContentValues v = new ContentValues();
      v.put( "_id", id );
      v.put( "text", "tweet " + id );
      v.put( "created_at", createdAt );
      return v;
   }

   /**
    * Returns the row count and closes the cursor, so a query can be checked inline without leaving
    * it open.
    */
   private static int count( Cursor c ) {
      int n = c.getCount();
      c.close();
      return n;
   }

   @Test
   public void rssAndTweetsThroughTheProvider() {
      ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
      Uri type3 = FeedContract.Rss.buildRssUriForType( 3 );

      assertEquals( 2, resolver.bulkInsert( type3,
          new ContentValues[]{rss( 1, 3, "2016-07-01" ), rss( 2, 3, "2016-07-02" )} ) );
      // A type-4 row inserted through the base URI; it survives the type-3 replacement and makes
      // the unfiltered count 3 + 1 = 4.
      resolver.insert( FeedContract.Rss.CONTENT_URI, rss( 9, 4, "2016-07-03" ) );
      // A new batch of a type replaces its old rows and counts only the growth.
      assertEquals( 1, resolver.bulkInsert( type3, new ContentValues[]{
          rss( 5, 3, "2016-07-05" ), rss( 6, 3, "2016-07-06" ), rss( 7, 3, "2016-07-07" )} ) );

      // The type URI limits rows to type 3, and the query's sort order puts the latest date first,
      // so row 7, dated the 7th, comes first.
      Cursor c = resolver.query( type3, FeedProvider.RssQuery.PROJECTION, null, null,
          FeedProvider.RssQuery.SORT_ORDER );
      assertEquals( 3, c.getCount() );
      c.moveToFirst();
      assertEquals( "t7", c.getString( FeedProvider.RssQuery.TITLE ) );
      c.close();
      assertEquals( 4, count( resolver.query( FeedContract.Rss.CONTENT_URI, null, null, null, null ) ) );
      assertEquals( FeedContract.Rss.CONTENT_TYPE, resolver.getType( type3 ) );

      // The selection applies within the type URI, so one of the three type-3 rows goes and 2
      // remain.
      assertEquals( 1, resolver.delete( type3, "_id=?", new String[]{"5"} ) );
      assertEquals( 2, count( resolver.query( type3, null, null, null, null ) ) );

      // Tweets accumulate; a repeated one is skipped, and the previous newest becomes a header.
      Uri tweets = FeedContract.Tweets.CONTENT_URI;
      assertEquals( 1, resolver.bulkInsert( tweets, new ContentValues[]{tweet( 1, "2016-07-01" )} ) );
      assertEquals( 1, resolver.bulkInsert( tweets,
          new ContentValues[]{tweet( 1, "2016-07-01" ), tweet( 2, "2016-07-02" )} ) );
      // After the second batch no row is a header yet, even though it added a newer tweet; only
      // after the third batch is tweet 2 expected as the header.
      assertEquals( 0, count( resolver.query( tweets, null, "header_flag=1", null, null ) ) );
      assertEquals( 1, resolver.bulkInsert( tweets, new ContentValues[]{tweet( 3, "2016-07-03" )} ) );
      // The selection keeps only header rows, and the projection fixes the column index that _ID
      // refers to.
      c = resolver.query( tweets, FeedProvider.TwitterQuery.PROJECTION, "header_flag=1", null, null );
      c.moveToFirst();
      assertEquals( 2, c.getLong( FeedProvider.TwitterQuery._ID ) );
      c.close();
   }
}
