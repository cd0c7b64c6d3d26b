/*
 * Covers the over-the-air map update. A MapSyncingService run started on resume finds newer map
 * versions and posts a notification. Tapping it starts a second run that downloads and installs
 * them. The app then shows new thumbnails and tiles or, if installing fails, an error
 * notification. Each test adds a third image map through startWithCamping, and offerAndTap drives
 * both service runs while the user moves around the app. Expected bytes come from the server's
 * per-version files read by served, and GOMapManager's state is polled because the download
 * happens off the main thread.
 */
package com.allevan.android.goevent.modules.googlemap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.allevan.android.goevent.AppDriver;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.map.MapSyncingService;
import com.allevan.android.goevent.goframework.util.GOFileUtils;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import pt.optimus.optimusalive2011.R;

@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
@Config( qualifiers = "w360dp-h640dp-xhdpi" )
public class MapUpdatesTest {

   /** A file of the stand-in's map versions. */
   static byte[] served( String path ) throws Exception {
      // The path is relative to the working directory, so the tests must run from the module root.
      return Files.readAllBytes( Paths.get( "stubs/server/maps", path ) );
   }

   /** A third map, an image map whose tiles and thumbnail come only with the update of version 3. */
   static GOMainMobileActivity startWithCamping() {
      // MapsRun.schedule also flushes GOMapManager, so the new row is read before the app starts.
      MapsRun.schedule( "INSERT INTO Maps VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", 3, "Camping", 0, 38.6950, -9.2330, 100, 0, 3, 1 );
      return MapsRun.start();
   }

   /**
    * The check the app started on resume finds versions 3 and 4; the user taps the notification and
    * does what meanwhile does while they download. Only the news that the maps are ready follows.
    */
   static void offerAndTap( GOMainMobileActivity activity, Runnable meanwhile ) throws Exception {
      // The resume check started exactly one sync service; runServices returns how many ran.
      assertEquals( 1, MapsRun.runServices( MapSyncingService.class ) );
      // The manager reports a pending map once the check has found newer versions.
      MapsRun.until( () -> GOMapManager.from( activity ).isMapPending() );
      NotificationManager notifications = (NotificationManager) activity.getSystemService( Context.NOTIFICATION_SERVICE );
      Notification offer = shadowOf( notifications ).getAllNotifications().get( 0 );
      assertEquals( "New maps are available. Tap to download them.", shadowOf( offer ).getContentText().toString() );
      // Sending the content intent queues the download run, which only runs at the next
      // runServices.
      offer.contentIntent.send();
      // The action therefore happens after the tap and before the download runs.
      meanwhile.run();
      assertEquals( 1, MapsRun.runServices( MapSyncingService.class ) );
      // The state returns to MAP_OTA_STATE_UNKNOWN when an update ends, whether it succeeds or
      // fails; the failing test waits on the same state.
      MapsRun.until( () -> GOMapManager.from( activity ).getState() == GOMapManager.MAP_OTA_STATE_UNKNOWN );
      MapsRun.idle();
      assertEquals( "The new maps are ready.", shadowOf( shadowOf( notifications ).getNotification( R.id.notification_show_new_map_ready ) ).getContentText() );
      // A successful update posts no error notification.
      assertNull( shadowOf( notifications ).getNotification( R.id.notification_show_map_error ) );
   }

   @Test
   public void newerMapsAreOfferedDownloadedAndShown() throws Exception {
      GOMainMobileActivity activity = startWithCamping();
      // The user goes to the videos and back to a new maps list while the maps download.
      offerAndTap( activity, () -> {
         // Menu entry 4 leaves Maps, and entry 0 builds a fresh maps list while the download is
         // under way.
         MapsRun.leftMenu( activity, 4 );
         MapsRun.leftMenu( activity, 0 );
      } );
      AppDriver.screenshot( activity, "maps-updated" );
      ListView list = activity.findViewById( android.R.id.list );
      // Map 2's thumbnail comes from version 4, and the new map 3's from version 3, the version
      // that brought its files.
      assertTrue( MapsTest.bitmap( (GOListViewCell) list.getChildAt( 1 ) ).sameAs( MapsTest.bitmap( new ByteArrayInputStream( served( "v4/map_2/thumbnail.png" ) ) ) ) );
      assertTrue( MapsTest.bitmap( (GOListViewCell) list.getChildAt( 2 ) ).sameAs( MapsTest.bitmap( new ByteArrayInputStream( served( "v3/map_3/thumbnail.png" ) ) ) ) );

      GoogleMap map = MapsTest.openMap( activity, 1 );
      // The tile bytes must equal the served file byte for byte.
      assertArrayEquals( served( "v4/map_2/tiles/17/62172/50234.png" ), map.getTileOverlays().get( 0 ).getTile( 62172, 50234, 17 ).data );
      // The app goes back to the maps list before opening the next map.
      MapsRun.leftMenu( activity, 0 );
      map = MapsTest.openMap( activity, 2 );
      assertArrayEquals( served( "v3/map_3/tiles/17/62174/50235.png" ), map.getTileOverlays().get( 0 ).getTile( 62174, 50235, 17 ).data );
      // Checked today: no other check before tomorrow.
      assertEquals( 0, MapsRun.runServices( MapSyncingService.class ) );
   }

   @Test
   public void anOpenMapTakesItsNewTiles() throws Exception {
      GOMainMobileActivity activity = startWithCamping();
      GoogleMap[] opened = new GoogleMap[1];
      // While the maps download, the user goes to the videos, back to Maps and into the Camping map.
      offerAndTap( activity, () -> {
         MapsRun.leftMenu( activity, 4 );
         MapsRun.leftMenu( activity, 0 );
         // The Camping map is opened while its tiles have not arrived yet.
         opened[0] = MapsTest.openMap( activity, 2 );
         assertEquals( View.VISIBLE, activity.findViewById( R.id.stateful_view ).getVisibility() );
         // No tile overlay yet, and the stateful view covers the map.
         assertEquals( 0, opened[0].getTileOverlays().size() );
      } );
      GoogleMap map = opened[0];
      AppDriver.screenshot( activity, "map-updated" );
      // Once the update ends, the same open map hides its stateful view and takes the tiles.
      assertEquals( View.GONE, activity.findViewById( R.id.stateful_view ).getVisibility() );
      // Zoom-16 tile 31087,25117 is the parent of the zoom-17 tile 62174,50235 checked in the test
      // above: 62174 / 2 = 31087, and 50235 / 2 = 25117 rounded down.
      assertArrayEquals( served( "v3/map_3/tiles/16/31087/25117.png" ), map.getTileOverlays().get( 1 ).getTile( 31087, 25117, 16 ).data );
   }

   @Test
   public void mapsThatCannotBePutInPlaceAreNotMarkedDone() throws Exception {
      GOMainMobileActivity activity = startWithCamping();
      assertEquals( 1, MapsRun.runServices( MapSyncingService.class ) );
      MapsRun.until( () -> GOMapManager.from( activity ).isMapPending() );
      NotificationManager notifications = (NotificationManager) activity.getSystemService( Context.NOTIFICATION_SERVICE );
      // The offer is tapped without any navigation in between.
      shadowOf( notifications ).getAllNotifications().get( 0 ).contentIntent.send();
      // A file stands where the downloaded maps wait to be applied, so they cannot be moved there.
      assertTrue( new File( GOFileUtils.getMapPathToApply( activity ) ).createNewFile() );
      // The download run still happens; only moving the maps into place fails.
      assertEquals( 1, MapsRun.runServices( MapSyncingService.class ) );
      MapsRun.until( () -> GOMapManager.from( activity ).getState() == GOMapManager.MAP_OTA_STATE_UNKNOWN );
      MapsRun.idle();
      // The error notification shows and the ready one does not.
      assertNotNull( shadowOf( notifications ).getNotification( R.id.notification_show_map_error ) );
      assertNull( shadowOf( notifications ).getNotification( R.id.notification_show_new_map_ready ) );
      // The int under the local map key reads 2, so the failed update is not recorded as applied.
      assertEquals( 2, activity.getSharedPreferences( "goevent", 0 ).getInt( GOUtils.getMapLocalKey(), -1 ) );
   }
}
