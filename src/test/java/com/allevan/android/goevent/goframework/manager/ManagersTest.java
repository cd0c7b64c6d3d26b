/*
 * Robolectric tests get each manager through from(app) and check what it returns on the data
 * shipped with the app. These are texts, colours, design images, configuration and festival
 * period, favourites, maps, locale, tags, and audio playback through GOAudioService. Most tests
 * only read data. period() and the image test write to the schedule database and the resources
 * directory, and they flush or reread through the manager so their changes are seen. The audio
 * test binds GOAudioManager to a service instance created by Robolectric. It then advances the
 * main looper's clock to play two short tracks and one broken track.
 */
package com.allevan.android.goevent.goframework.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.SparseArray;

import com.allevan.android.goevent.derivation.Constants.GOSchedulePeriod;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawable;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioService;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.manager.map.model.Map;
import com.allevan.android.goevent.goframework.manager.map.model.VenueLocation;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOFileUtils;
import com.allevan.android.goevent.goframework.util.GOUtils.BaseType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** What each manager answers its callers on the shipped data. */
@RunWith( RobolectricTestRunner.class )
public class ManagersTest {

   /**
    * Each test runs with the application Robolectric creates for it.
    */
   private final Application app = RuntimeEnvironment.getApplication();

   @Test
   public void textsColoursAndDesignImages() throws IOException {
      GOTextManager texts = GOTextManager.from( app );
      assertEquals( "Festival 2016", texts.getString( 1 ) );
      // An unknown text id gives an empty string, not null.
      assertEquals( "", texts.getString( 999 ) );
      // The count picks the singular or plural form of text 100500.
      assertEquals( "1 favourite", texts.getStringQuantity( 100500, 1, 1 ) );
      assertEquals( "3 favourites", texts.getStringQuantity( 100500, 3, 3 ) );
      // Text 50707 is returned with the given argument filled in.
      assertEquals( "Could not connect to Facebook. Please try again.", texts.getUSString( 50707, "Facebook" ) );

      GOColorManager colours = GOColorManager.from( app );
      // Colours come back as ARGB ints with full alpha; an unknown name gives 0.
      assertEquals( 0xFF3B5998, colours.getColor( "facebook" ) );
      assertEquals( 0, colours.getColor( "no_such_colour" ) );

      // The app's own image, unless the images update brought one of that name.
      GOImageManager images = GOImageManager.from( app );
      assertTrue( images.getDesignDrawable( "maps_footer_chevron" ) != null );
      assertNull( images.getDesignDrawable( "no_such_image" ) );
      // Files under the resources path's Design folder take precedence over the app's own drawable
      // of the same name.
      File design = new File( GOFileUtils.getResourcesPath( app ), "Design" );
      design.mkdirs();
      try( FileOutputStream out = new FileOutputStream( new File( design, "detail_button_share_android.png" ) ) ) {
         // The image is 3 by 5 pixels, so an intrinsic width of 3 proves the downloaded file won
         // over the shipped image.
         Bitmap.createBitmap( 3, 5, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.PNG, 100, out );
      }
      assertEquals( 3, images.getDesignDrawable( "detail_button_share_android" ).getIntrinsicWidth() );
      // Autocoloured design images are wrapped in AutoColorDrawable.
      assertTrue( images.getDesignAutocoloredDrawable( "onboarding_facebook_icon" ) instanceof AutoColorDrawable );
      assertTrue( images.getImageDrawable( "venuetag_8_on" ) != null );
   }

   private GOSchedulePeriod period( int startDays, int endDays ) {
      SimpleDateFormat day = new SimpleDateFormat( "yyyy-MM-dd", Locale.US );
      long now = System.currentTimeMillis();
      // A single UPDATE sets both rows: the CASE binds the first argument to general_date_start
      // and the second to general_date_end. For example, period(2, 4) stores the dates two and
      // four days from now.
      GOSQLiteProvider.getInstance( app ).getDatabase().execSQL(
          "UPDATE AppConfiguration SET value = CASE config_key WHEN 'general_date_start' THEN ? ELSE ? END"
              + " WHERE config_key IN ('general_date_start', 'general_date_end')",
          new Object[]{day.format( new Date( now + startDays * 86400000L ) ), day.format( new Date( now + endDays * 86400000L ) )} );
      // The flush makes getCurrentPeriod compute the period from the dates just written.
      GOConfigManager.from( app ).flush( app );
      return GOConfigManager.from( app ).getCurrentPeriod();
   }

   @Test
   public void configValuesAndFestivalPeriod() {
      GOConfigManager config = GOConfigManager.from( app );
      assertEquals( "2016-07-07", config.getString( "general_date_start" ) );
      assertTrue( config.getBoolean( "feature_fav_sync" ) );
      assertEquals( false, config.getBoolean( "beacons_enabled" ) );
      // getInt on a value that is a date string gives 0.
      assertEquals( 0, config.getInt( "general_date_start" ) );
      // beacons_config has no value in the shipped data, so getString returns null.
      assertNull( config.getString( "beacons_config" ) );
      assertEquals( GOConfigManager.ScheduleMode.DAILY_LISTING, config.getScheduleMode() );
      // The shipped dates lie in the past, so the shipped data gives After.
      assertEquals( GOSchedulePeriod.After, config.getCurrentPeriod() );
      // The festival window is one day wider on each side.
      assertEquals( GOSchedulePeriod.Before, period( 2, 4 ) );
      // Today counts as During from start minus one day to end plus one day. So period(1, 3) is
      // During because start minus one is today, and period(-4, -2) is After because end plus one
      // is yesterday.
      assertEquals( GOSchedulePeriod.During, period( 1, 3 ) );
      assertEquals( GOSchedulePeriod.During, period( -3, -1 ) );
      assertEquals( GOSchedulePeriod.After, period( -4, -2 ) );
   }

   @Test
   public void favouritesAddRemoveAndTellListeners() {
      GOFavoriteManager favourites = GOFavoriteManager.from( app );
      List<Boolean> heard = new ArrayList<>();
      // The listener stores each boolean it is called with.
      GOFavoriteManager.FavoriteListener listener = heard::add;
      favourites.addFavoriteListener( listener );

      GOFavoriteManager.Editor editor = favourites.edit();
      // Arguments are name, type and id; only the type and id decide which set receives the id.
      editor.addBaseObject( "Opening Fireworks", BaseType.EVENT, 1 );
      editor.addBaseObject( "Sara Veloso", BaseType.ARTIST, 6 );
      editor.addBaseObject( "Dune Riders", BaseType.ARTIST, 2 );
      editor.addBaseObject( "Dune Riders", BaseType.SHOW, 3 );
      editor.addBaseObject( "Velvet Static", BaseType.PERFORMANCE, 1 );
      editor.commit();
      for( int i = 0; i < 2; i++ ) { // the second removal changes nothing
         editor.removeBaseObject( "Sara Veloso", BaseType.ARTIST, 6 );
         editor.commit();
      }
      // Once the listener is removed, the commit of "Kite Theory" is stored but not heard.
      favourites.removeFavoriteListener( listener );
      editor.addBaseObject( "Kite Theory", BaseType.ARTIST, 3 );
      editor.commit();

      // There are two notifications: true for the commit that added, and false for the first
      // removal. The repeated removal and the final commit produce nothing.
      assertEquals( Arrays.asList( true, false ), heard );
      // The flush makes the getters reread the stored favourites. Artist 6 is gone, and the two
      // "Dune Riders" entries land in different sets because their types differ.
      favourites.flush( app );
      assertEquals( Collections.singleton( "1" ), favourites.getEvents() );
      assertEquals( new HashSet<>( Arrays.asList( "2", "3" ) ), favourites.getArtists() );
      assertEquals( Collections.singleton( "3" ), favourites.getShows() );
      assertEquals( Collections.singleton( "1" ), favourites.getPerformances() );
   }

   @Test
   public void mapCatalogue() throws IOException {
      GOMapManager maps = GOMapManager.from( app );
      List<Map> list = maps.getMapsList();
      assertEquals( 2, list.size() );
      // The test relies on getMapsList returning the maps in a fixed order: the site first, then
      // the plan.
      Map site = list.get( 0 ), plan = list.get( 1 );
      assertEquals( "Festival site", site.getName() );
      assertTrue( site.hasGeolocatedBackground() && site.isFriendFinderActivated() && !site.hasOvelray() );
      assertEquals( "Site plan", plan.getName() );
      assertTrue( plan.hasOvelray() && !plan.hasGeolocatedBackground() );
      assertEquals( 16f, plan.getOverlayMinZoomLevel(), 0 );
      assertEquals( 17f, plan.getOverlayMaxZoomLevel(), 0 );
      // Venue ids come back comma-joined in a single string.
      assertEquals( "1,2,3,4", maps.getVenuesIds( site ) );
      assertEquals( "1,2", maps.getVenuesIds( plan ) );
      VenueLocation venue = plan.getVenueLocations().get( 2 );
      assertEquals( 38.6955, venue.getLatitudeOverride(), 0 );
      // Venue 2 is listed by both maps, and the test expects the site, the first map in the list.
      assertEquals( site, maps.getMapForVenueId( 2 ) );
      assertNull( maps.getMapForVenueId( 9 ) );
      assertTrue( maps.hasMapWithFriendFinder() );

      // read() returns -1 only at end of stream, so >= 0 shows that the stream has at least one
      // byte.
      assertTrue( maps.getStreamToTile( 2, 17, 62172, 50234 ).read() >= 0 );
      assertTrue( maps.getDefaultTile().read() >= 0 );
      assertTrue( maps.getThumbnail( app, 2 ).read() >= 0 );
      // A tile that does not exist must throw IOException rather than return an empty stream.
      try {
         maps.getStreamToTile( 2, 17, 1, 1 );
         throw new AssertionError( "no such tile" );
      } catch( IOException expected ) {
      }
   }

   @Test
   public void languageAndTags() {
      GOLocaleManager locale = GOLocaleManager.from( app );
      // Only English is shipped, so the language index is 0 and the count is 1.
      assertEquals( 0, locale.getLanguage() );
      assertEquals( "en", locale.getLanguageStringCode() );
      assertEquals( 1, locale.getLangSize() );
      assertEquals( Locale.ENGLISH, locale.getLocale() );

      GOTagManager tags = GOTagManager.from( app );
      GOTagManager.Tag rock = tags.getTag( BaseType.ARTIST, 1 );
      assertEquals( "Rock", rock.title );
      assertEquals( 0xFFD32F2F, rock.color );
      // Venue tags are returned as VenueTag, whose imageSuffix is added to image names such as
      // "venuetag_8_on".
      GOTagManager.VenueTag stages = (GOTagManager.VenueTag) tags.getTag( BaseType.VENUE, 8 );
      assertEquals( "on", stages.imageSuffix );
      // A type with no tags gives null.
      assertNull( tags.getTag( BaseType.SHOW, 1 ) );
   }

   @Test
   public void audioPlaysAListOfTwoTracksOneAfterTheOther() {
      ArrayList<GOAudioTrackItem> tracks = new ArrayList<>();
      for( String url : new String[]{"https://data.example/a.mp3", "https://data.example/b.mp3"} ) {
         // Each URL is given a duration of 3000 ms and a preparation delay of 100 ms in the shadow
         // player.
         ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( url ), new ShadowMediaPlayer.MediaInfo( 3000, 100 ) );
         tracks.add( new GOAudioTrackItem( GOAudioConstants.AudioType.AudioTypePlaylist, url ) );
      }
      GOAudioService service = Robolectric.setupService( GOAudioService.class );
      // Binding to GOAudioService returns this instance's binder, so the manager drives the same
      // service the test created.
      shadowOf( app ).setComponentNameAndServiceForBindService(
          new ComponentName( app, GOAudioService.class ), service.onBind( null ) );
      GOAudioManager audio = GOAudioManager.from( app );
      // The connection callbacks are left empty; the binding only has to exist before playItems.
      audio.bindToService( app, new ServiceConnection() {
         public void onServiceConnected( ComponentName name, IBinder binder ) {
         }

         public void onServiceDisconnected( ComponentName name ) {
         }
      } );
      List<String> heard = new ArrayList<>();
      List<Integer> progress = new ArrayList<>();
      audio.addAudioListener( new GOAudioManager.AudioListener() {
         public void onAudioStatus( int status, int sessionId, Bundle data ) {
            // Each status is stored as "status@position", so the list shows which track each
            // status was sent for.
            heard.add( status + "@" + audio.getPosition() );
         }

         public void onAudioProgress( int status, int sessionId, Bundle data ) {
            // The progress value is read from the bundle under this key.
            progress.add( data.getInt( "com.allevan.android.goevent.gcframework.audio.PROGRESS" ) );
         }
      } );

      audio.playItems( tracks, 0, null );
      // Four seconds cover the first track's 100 ms preparation and 3000 ms of play, so the second
      // track has started by the end.
      shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 4 ) );
      // Each track reports status 2 and then status 1, first at position 0 and then at position 1.
      assertEquals( Arrays.asList( "2@0", "1@0", "2@1", "1@1" ), heard );
      // A progress report of 2000 is expected while the first track plays.
      assertTrue( progress.contains( 2000 ) );
      shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 4 ) );
      // After the second track ends, a final status 0 at position 1 is the fifth and last event.
      assertEquals( "0@1", heard.get( heard.size() - 1 ) );
      assertEquals( 5, heard.size() );

      // A track that cannot be loaded reports an error, then stops.
      String broken = "https://data.example/broken.mp3";
      // setDataSource on this URL throws the given IOException.
      ShadowMediaPlayer.addException( DataSource.toDataSource( broken ), new IOException( "404" ) );
      audio.playItem( new GOAudioTrackItem( GOAudioConstants.AudioType.AudioTypePlaylist, broken ), null );
      assertEquals( 5, heard.size() ); // heard once playItem has returned
      shadowOf( Looper.getMainLooper() ).idle();
      // After idling, the broken track adds statuses 2, 3 and 0, all at position 0.
      assertEquals( Arrays.asList( "2@0", "3@0", "0@0" ), heard.subList( 5, 8 ) );
   }
}
