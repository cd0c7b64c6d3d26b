/*
 * Robolectric tests of the videos module, run end to end. The app is launched and driven to the
 * Videos screen, and the started VideosService is run by hand so the sync happens inside the test.
 * The tests then check the list, the rows behind the Videos content URI and the intents that are
 * fired. A second test calls VideosHandler directly against the application's content resolver, to
 * show that a failing parse leaves earlier rows in place. The @After hook resets shared
 * Robolectric drawing state between tests.
 */
package com.allevan.android.goevent.modules.videos;

import static com.allevan.android.goevent.AppDriver.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.provider.MultimediaContract;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import pt.optimus.optimusalive2011.R;
import server.StubServer;

@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class VideosTest {

   @After
   public void stopDrawing() {
      // Real draw traversals are a static Robolectric switch, so leaving it on would carry over
      // into whichever test runs next in the same JVM.
      ShadowView.setUseRealDrawTraversals( false );
   }

   private static int storedVideos( Activity activity ) {
      // Counts every row behind the Videos content URI, with no projection or filter;
      // try-with-resources closes the cursor even when getCount throws.
      try( Cursor c = activity.getContentResolver().query( MultimediaContract.Videos.CONTENT_URI, null, null, null, null ) ) {
         return c.getCount();
      }
   }

   private static ImageView overlay( GOListViewCell cell ) {
      // Relies on the cell's image view having a parent whose second child is the overlay
      // ImageView; a different layout would throw ClassCastException here.
      return (ImageView) ( (ViewGroup) cell.getImageView().getParent() ).getChildAt( 1 );
   }

   @Test
   public void videosSyncShowRefreshAndOpen() throws Exception {
      Activity activity = launch();
      openLeftMenu( activity, "Radio" );
      GOAudioManager audio = GOAudioManager.from( activity );
      // A nonzero player status after opening Radio gives the later video click something to stop.
      assertNotEquals( 0, audio.getPlayerStatus() );

      openLeftMenu( activity, "Videos" );
      // Runs the sync service that the screen started, so the three rows come from the stub server
      // within this test.
      runStartedService( VideosService.class );
      ListView list = (ListView) activity.findViewById( android.R.id.list );
      waitFor( () -> list.getChildCount() == 3 );
      GOListViewCell hosted = (GOListViewCell) list.getChildAt( 0 );
      // Waits until the first row's image has become a decoded bitmap, before the screenshot is
      // taken.
      waitFor( () -> hosted.getImageView().getDrawable() instanceof BitmapDrawable );
      screenshot( activity, "videos" );
      assertEquals( 3, storedVideos( activity ) );
      assertEquals( asList( "Crystal Harbour live on the Main Stage", "Festival TV", "7 July 2016" ), texts( hosted ) );
      // Only the first row carries an overlay image; the second row's overlay has no drawable.
      assertNotNull( overlay( hosted ).getDrawable() );
      assertNull( overlay( (GOListViewCell) list.getChildAt( 1 ) ).getDrawable() );
      // The third row shows two texts, where the first row shows three.
      assertEquals( asList( "Opening fireworks", "9 July 2016" ), texts( list.getChildAt( 2 ) ) );

      // Pulling syncs again: the server's list replaces the stored one.
      SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById( R.id.swipe_to_refresh );
      pull( refresh );
      // The pull must set refreshing at once, before the service has run.
      assertTrue( refresh.isRefreshing() );
      runStartedService( VideosService.class );
      waitFor( () -> !refresh.isRefreshing() && list.getChildCount() == 3 );
      assertEquals( 3, storedVideos( activity ) );

      // Clicking a video brings the audio status to 0 and sends an ACTION_VIEW intent whose data
      // is the video's URL.
      list.performItemClick( hosted, 0, 0 );
      assertEquals( 0, audio.getPlayerStatus() );
      Intent open = shadowOf( activity ).getNextStartedActivity();
      assertEquals( Intent.ACTION_VIEW, open.getAction() );
      assertEquals( "https://videos.example/festival-2016/crystal-harbour.mp4", open.getDataString() );

      // With the stub server down, the next sync fails: the error state's two texts appear and the
      // list shows no text at all.
      StubServer.stop();
      pull( refresh );
      runStartedService( VideosService.class );
      waitFor( () -> !refresh.isRefreshing() );
      screenshot( activity, "videos-down" );
      assertEquals( asList( "Error", "Please check your connection and try again." ),
          texts( activity.findViewById( R.id.stateful_view ) ) );
      assertEquals( asList(), texts( list ) );
   }

   @Test
   public void aBrokenListKeepsTheStoredVideos() throws Exception {
      ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
      VideosHandler handler = new VideosHandler();
      // One valid video is stored first; it is the row that the failed apply must keep.
      handler.parseAndApply( stream( "[{\"id\": 7, \"title\": \"Kept\", \"video_url\": \"https://v.example/7\"}]" ), resolver );
      try {
         // The second element has an id only, so the call throws JSONException even though the
         // first element, id 8, is well formed; fail() proves that the exception really came.
         handler.parseAndApply( stream( "[{\"id\": 8, \"title\": \"New\", \"video_url\": \"https://v.example/8\"}, {\"id\": 9}]" ), resolver );
         fail();
      } catch( JSONException expected ) {
      }
      // Worked result: one row, title Kept, hosted_by 0. So nothing from the broken list was
      // written, and the earlier row was not deleted.
      try( Cursor c = resolver.query( MultimediaContract.Videos.CONTENT_URI, new String[]{"title", "hosted_by"}, null, null, null ) ) {
         assertTrue( c.moveToFirst() );
         assertEquals( "Kept", c.getString( 0 ) );
         assertEquals( 0, c.getInt( 1 ) );
         assertEquals( 1, c.getCount() );
      }
   }

   private static InputStream stream( String text ) {
      // Encodes as UTF-8, so the handler reads the same bytes whatever the platform's default
      // charset is.
      return new ByteArrayInputStream( text.getBytes( StandardCharsets.UTF_8 ) );
   }
}
