/*
 * Covers the maps feature apart from the friends finder: the maps list and its empty state, and a
 * map screen with venue pins, tile overlays and camera limits. It also covers the footer a tapped
 * pin fills and what that footer opens, tag filtering, directions to a venue, and maps focused on
 * a single venue. The static helpers are shared with the other map tests. openMap clicks a
 * maps-list row and returns its GoogleMap through MapsRun.map, openStarted builds the one-fragment
 * activity that the last click started, and a chain of them goes from a stage's pin to an artist's
 * detail.
 */
package com.allevan.android.goevent.modules.googlemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.AppDriver;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.GOOneFragmentActivity;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;
import com.allevan.android.goevent.modules.base.detail.GODetailFragment;
import com.allevan.android.goevent.modules.base.schedule.venue.VenueScheduleListFragment;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;

import greendroid.image.ImageCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

import pt.optimus.optimusalive2011.R;

@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
@Config( qualifiers = "w360dp-h640dp-xhdpi" )
public class MapsTest {

   /** Opens the map at that position of the maps list. */
   static GoogleMap openMap( GOMainMobileActivity activity, int position ) {
      // The row click replaces the content with the map screen; the idle lets that happen before
      // the map is fetched.
      shadowOf( (ListView) activity.findViewById( android.R.id.list ) ).performItemClick( position );
      MapsRun.idle();
      return MapsRun.map( activity );
   }

   /** Builds the modal screen the activity started last. */
   static Activity openStarted( Activity from ) {
      // Robolectric doesn't launch started activities, so the next started intent is taken off the
      // queue and built through setup as a GOOneFragmentActivity.
      Activity screen = Robolectric.buildActivity( GOOneFragmentActivity.class, shadowOf( from ).getNextStartedActivity() ).setup().get();
      MapsRun.idle();
      return screen;
   }

   /** Festival site, Second Stage's pin, its schedule: Sara Veloso's detail. */
   static Activity saraVeloso( GOMainMobileActivity activity ) {
      GoogleMap map = openMap( activity, 0 );
      // Visible pin 1 is the Second Stage, as the footer test shows.
      map.clickMarker( MapsRun.visibleMarkers( map ).get( 1 ) );
      MapsRun.idle();
      // A stage with shows opens its schedule from the footer.
      activity.findViewById( R.id.map_footer ).performClick();
      Activity schedule = openStarted( activity );
      // Row 1 of that schedule opens the artist's detail.
      shadowOf( (ListView) schedule.findViewById( android.R.id.list ) ).performItemClick( 1 );
      return openStarted( schedule );
   }

   /** The map opened from the show at that row of an artist's detail (Sara Veloso: 5 Second Stage, 6 Shuttle Stop). */
   static Activity locate( Activity artist, int row ) {
      ( (ListView) artist.findViewById( android.R.id.list ) ).getChildAt( row ).performClick();
      // The row's click started the focused map, which is built here.
      return openStarted( artist );
   }

   static Bitmap bitmap( GOListViewCell cell ) {
      // Assumes the cell's image is a BitmapDrawable.
      return ( (BitmapDrawable) cell.getImageView().getDrawable() ).getBitmap();
   }

   static Bitmap bitmap( InputStream in ) throws Exception {
      // The stream is closed even if decoding fails.
      try( InputStream stream = in ) {
         return BitmapFactory.decodeStream( stream );
      }
   }

   static void assertAt( double latitude, double longitude, LatLng position ) {
      // A 1e-6 degree tolerance is about a tenth of a metre.
      assertEquals( latitude, position.latitude, 1e-6 );
      assertEquals( longitude, position.longitude, 1e-6 );
   }

   static Bundle args( Intent intent ) {
      // The fragment arguments a one-fragment activity receives.
      return intent.getBundleExtra( GCOneFragmentActivity.EXTRA_ARGS );
   }

   @Test
   public void mapsListShowsEachMapAndOpensIt() throws Exception {
      GOMainMobileActivity activity = MapsRun.start();
      AppDriver.screenshot( activity, "maps-list" );
      ListView list = activity.findViewById( android.R.id.list );
      // The default data holds two maps.
      assertEquals( 2, list.getCount() );
      GOListViewCell festival = (GOListViewCell) list.getChildAt( 0 ), plan = (GOListViewCell) list.getChildAt( 1 );
      assertEquals( "Festival site", festival.getTitleView().getText().toString() );
      assertEquals( "Site plan", plan.getTitleView().getText().toString() );
      // An image map shows the thumbnail shipped in its assets, while the Google map row shows the
      // default design drawable.
      assertTrue( bitmap( plan ).sameAs( bitmap( activity.getAssets().open( "Maps/map_2/thumbnail.png" ) ) ) );
      Bitmap byDefault = ( (BitmapDrawable) GOImageManager.from( activity ).getDesignDrawable( "maps_googlemap_default" ) ).getBitmap();
      assertTrue( bitmap( festival ).sameAs( byDefault ) );

      shadowOf( list ).performItemClick( 1 );
      MapsRun.idle();
      GoogleMapFragment map = (GoogleMapFragment) activity.getFragmentManager().findFragmentById( R.id.content_frame );
      // Row 1 opens the map screen with map id 2 in its arguments.
      assertEquals( 2, map.getArguments().getInt( GoogleMapFragment.ARGS_MAP_ID ) );
   }

   @Test
   public void withoutMapsTheListShowsItsEmptyState() throws Exception {
      MapsRun.schedule( "DELETE FROM VenuesLocations" );
      // Both tables are emptied before start, so the list has nothing to show.
      MapsRun.schedule( "DELETE FROM Maps" );
      GOMainMobileActivity activity = MapsRun.start();
      AppDriver.screenshot( activity, "maps-none" );
      StatefulView state = activity.findViewById( R.id.stateful_view );
      assertEquals( View.VISIBLE, state.getVisibility() );
      // The stateful view's child 2 holds the empty-state message.
      assertEquals( "No map available", ( (TextView) state.getChildAt( 2 ) ).getText().toString() );
      assertEquals( View.GONE, activity.findViewById( android.R.id.list ).getVisibility() );
   }

   @Test
   public void mapScreenFramesItsVenuesAndKeepsTheCameraOnItsOverlay() throws Exception {
      GOMainMobileActivity activity = MapsRun.start();
      GoogleMap map = openMap( activity, 0 );
      AppDriver.screenshot( activity, "map-geolocated" );
      List<Marker> pins = MapsRun.visibleMarkers( map );
      // The four venues of the festival map.
      assertEquals( 4, pins.size() );
      assertAt( 38.6975, -9.2372, pins.get( 0 ).getPosition() );
      assertAt( 38.6979, -9.2349, pins.get( 3 ).getPosition() );
      // Framed on the venues' bounds, at a street zoom.
      assertAt( ( 38.6962 + 38.6979 ) / 2, ( -9.2372 - 9.2345 ) / 2, map.getCameraPosition().target );
      assertTrue( map.getCameraPosition().zoom > 16 );

      // Back to the maps list before opening the second map.
      MapsRun.leftMenu( activity, 0 );
      map = openMap( activity, 1 );
      List<TileOverlay> layers = map.getTileOverlays();
      // Overlay 0 holds the map's own tiles at z-index 2, above overlay 1 at 1.
      assertEquals( 2f, layers.get( 0 ).getZIndex(), 0 );
      assertTrue( bitmap( activity.getAssets().open( "Maps/map_2/tiles/17/62172/50234.png" ) )
          .sameAs( BitmapFactory.decodeByteArray( layers.get( 0 ).getTile( 62172, 50234, 17 ).data, 0, layers.get( 0 ).getTile( 62172, 50234, 17 ).data.length ) ) );
      // Outside its area overlay 0 returns a zero-byte tile, while overlay 1 returns data at the
      // same spot.
      assertEquals( 0, layers.get( 0 ).getTile( 1, 1, 17 ).data.length );
      assertEquals( 1f, layers.get( 1 ).getZIndex(), 0 );
      assertTrue( layers.get( 1 ).getTile( 1, 1, 17 ).data.length > 0 );

      // Panned off the overlay, zoomed past its last level or before its first: back on it.
      map.moveCamera( CameraUpdateFactory.newLatLng( new LatLng( 38.70, -9.20 ) ) );
      MapsRun.idle();
      // The camera is pulled back to a point on the overlay.
      assertAt( 38.696229, -9.236755, map.getCameraPosition().target );
      map.moveCamera( CameraUpdateFactory.zoomTo( 20 ) );
      MapsRun.idle();
      // Zoom 20 is clamped to 17, the overlay's last level.
      assertEquals( 17f, map.getCameraPosition().zoom, 0 );
      map.moveCamera( CameraUpdateFactory.zoomTo( 12 ) );
      MapsRun.idle();
      // Zoom 12 is raised to at least 16.
      assertTrue( map.getCameraPosition().zoom >= 16 );
   }

   @Test
   public void pinTapFillsTheFooterWhichOpensDetailOrSchedule() throws Exception {
      GOMainMobileActivity activity = MapsRun.start();
      GoogleMap map = openMap( activity, 0 );
      List<Marker> pins = MapsRun.visibleMarkers( map );
      // The unselected icon is captured before any tap.
      Bitmap unselected = pins.get( 0 ).getIcon().getBitmap();
      View footer = activity.findViewById( R.id.map_footer );
      GOListViewCell cell = (GOListViewCell) ( (ViewGroup) footer ).getChildAt( 0 );
      View thumbnail = (View) cell.getImageView().getParent();

      map.clickMarker( pins.get( 0 ) );
      MapsRun.idle();
      AppDriver.screenshot( activity, "map-pin" );
      // The tapped pin switches to a different, selected icon.
      assertFalse( pins.get( 0 ).getIcon().getBitmap().sameAs( unselected ) );
      assertEquals( "Main Stage", cell.getTitleView().getText().toString() );
      assertEquals( "By the river", cell.getSubtitle().getText().toString() );
      assertEquals( View.VISIBLE, thumbnail.getVisibility() );
      MapsRun.until( () -> cell.getImageView().getDrawable() != null ); // its photo, from images.example
      footer.performClick();
      // A venue with a detail opens GODetailFragment with event id 1.
      Intent detail = shadowOf( activity ).getNextStartedActivity();
      assertEquals( GODetailFragment.class, detail.getSerializableExtra( GCOneFragmentActivity.EXTRA_CLASS ) );
      assertEquals( 1, args( detail ).getInt( "com.allevan.android.goevent.extra.GOEVENT_ID" ) );

      map.clickMarker( pins.get( 1 ) );
      MapsRun.idle();
      // Tapping another pin puts the first one back on its unselected icon.
      assertTrue( pins.get( 0 ).getIcon().getBitmap().sameAs( unselected ) );
      assertEquals( "Second Stage", cell.getTitleView().getText().toString() );
      // This venue has no photo, so the thumbnail frame hides.
      assertEquals( View.GONE, thumbnail.getVisibility() );
      footer.performClick();
      Intent schedule = shadowOf( activity ).getNextStartedActivity();
      assertEquals( VenueScheduleListFragment.class, schedule.getSerializableExtra( GCOneFragmentActivity.EXTRA_CLASS ) );
      // A venue with shows opens its schedule for venue id 2.
      assertEquals( 2, args( schedule ).getInt( VenueScheduleListFragment.EXTRA_VENUE_ID ) );

      // The Info Point has neither detail nor shows.
      map.clickMarker( pins.get( 3 ) );
      MapsRun.idle();
      assertEquals( "Info Point", cell.getTitleView().getText().toString() );
      // The clickable indicator hides, and tapping the footer starts nothing.
      assertEquals( View.GONE, activity.findViewById( R.id.is_clickable ).getVisibility() );
      footer.performClick();
      assertNull( shadowOf( activity ).getNextStartedActivity() );
   }

   @Test
   public void tagFilterKeepsTheVenuesWithTheTag() throws Exception {
      GOMainMobileActivity activity = MapsRun.start();
      GoogleMap map = openMap( activity, 0 );
      ViewGroup chips = ( (GOMapFilterBarView) activity.findViewById( R.id.filter_view ) ).getTagPickerView();
      // Chip 1 is the Services tag.
      assertEquals( "Services", ( (TextView) chips.getChildAt( 1 ) ).getText().toString() );
      chips.getChildAt( 1 ).performClick();
      MapsRun.idle();
      AppDriver.screenshot( activity, "map-tag" );
      List<Marker> pins = MapsRun.visibleMarkers( map );
      assertEquals( 1, pins.size() );
      // Only the Info Point keeps the tag.
      assertAt( 38.6979, -9.2349, pins.get( 0 ).getPosition() );
      // Tapping the same chip again clears the filter.
      chips.getChildAt( 1 ).performClick();
      MapsRun.idle();
      assertEquals( 4, MapsRun.visibleMarkers( map ).size() );
   }

   @Test
   public void directionsLeadFromTheUserToTheVenue() throws Exception {
      Context app = RuntimeEnvironment.getApplication();
      // The permission is granted, but there is no fix yet.
      shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
      GOMainMobileActivity activity = MapsRun.start();
      // Row 5 of the artist's detail is the Second Stage show.
      Activity venue = locate( saraVeloso( activity ), 5 );
      venue.findViewById( R.id.action_bar_itinerary ).performClick();
      // Without a fix, a toast explains instead of starting directions.
      assertEquals( "Your location is not available yet.", ( (TextView) ShadowToast.getLatestToast().getView().findViewById( R.id.text ) ).getText().toString() );

      MapsRun.locate( 38.6990, -9.2300 );
      venue.findViewById( R.id.action_bar_itinerary ).performClick();
      Uri browser = shadowOf( venue ).getNextStartedActivity().getData();
      // Coordinates are written with six decimals: 38.699 becomes 38.699000.
      assertEquals( "38.699000,-9.230000", browser.getQueryParameter( "saddr" ) );
      assertEquals( "38.696800,-9.235500", browser.getQueryParameter( "daddr" ) );
      // The hl parameter carries the language, here en.
      assertEquals( "en", browser.getQueryParameter( "hl" ) );

      Intent navigation = new Intent( Intent.ACTION_VIEW, Uri.parse( "google.navigation:q=38.696800,-9.235500&mode=d" ) );
      ResolveInfo navigator = new ResolveInfo();
      navigator.activityInfo = new ActivityInfo();
      navigator.activityInfo.packageName = "com.example.navigation";
      navigator.activityInfo.name = "Navigation";
      // Once an app is registered for this google.navigation intent, the itinerary goes to it
      // instead of the browser.
      shadowOf( app.getPackageManager() ).addResolveInfoForIntent( navigation, navigator );
      venue.findViewById( R.id.action_bar_itinerary ).performClick();
      assertEquals( navigation.getData(), shadowOf( venue ).getNextStartedActivity().getData() );
   }

   @Test
   public void oneVenueShowsOnlyItsPinSelected() throws Exception {
      // A stop on no map, with a show of Sara Veloso's.
      MapsRun.schedule( "INSERT INTO Venues VALUES (?, ?, ?, NULL, ?, ?, NULL, 1, NULL, NULL, NULL)", 5, "Shuttle Stop", "Buses to the city", 38.6990, -9.2410 );
      // Row 6 of the artist's detail opens the show added here.
      MapsRun.schedule( "INSERT INTO Shows VALUES (?, 2, 6, 5, ?, ?, '17:00', ?, '17:30', NULL)", 101, "2016-07-08", "2016-07-08", "2016-07-08" );
      Activity artist = saraVeloso( MapsRun.start() );
      // The focused map of the Second Stage show.
      Activity venue = locate( artist, 5 );
      AppDriver.screenshot( venue, "one-venue" );
      List<Marker> pins = MapsRun.visibleMarkers( MapsRun.map( venue ) );
      assertEquals( 1, pins.size() );
      assertAt( 38.6968, -9.2355, pins.get( 0 ).getPosition() );
      // assertSame: the pin uses the very bitmap cached under map_pin_8_0, not a fresh copy.
      assertSame( ImageCache.from( venue ).get( "map_pin_8_0" ), pins.get( 0 ).getIcon().getBitmap() );
      assertEquals( "Second Stage", ( (GOListViewCell) ( (ViewGroup) venue.findViewById( R.id.map_footer ) ).getChildAt( 0 ) ).getTitleView().getText().toString() );
      // A single-venue map hides the filter bar.
      assertEquals( View.GONE, venue.findViewById( R.id.filter_view ).getVisibility() );

      // A venue on no map: its own point.
      venue = locate( artist, 6 );
      GoogleMap map = MapsRun.map( venue );
      pins = MapsRun.visibleMarkers( map );
      assertEquals( 1, pins.size() );
      assertAt( 38.6990, -9.2410, pins.get( 0 ).getPosition() );
      // A venue on no map centres the camera on its own point.
      assertAt( 38.6990, -9.2410, map.getCameraPosition().target );
      // This pin uses the bitmap cached under map_pin_0.
      assertSame( ImageCache.from( venue ).get( "map_pin_0" ), pins.get( 0 ).getIcon().getBitmap() );
   }

   @Test
   public void aFocusedVenueShowsAtTheSitesScaleOrTheMapWithoutItWhenFilteredOut() throws Exception {
      GOMainMobileActivity activity = MapsRun.start();
      GoogleMap map = MapsRun.map( locate( saraVeloso( activity ), 5 ) );
      // The camera centres on the focused venue.
      assertAt( 38.6968, -9.2355, map.getCameraPosition().target );
      // The site's 400 m around the venue fit the screen.
      assertTrue( map.getCameraPosition().zoom < 16 );

      // Focused on Second Stage with only the services (the Info Point) kept.
      Bundle args = FeatureHelper.getIntentForMapParameters( activity, "1" ).args;
      // The arguments are built by hand to focus venue 2 while filtering on a tag it doesn't have.
      args.putSerializable( GoogleMapFragment.ARGS_VENUE_INFOS, new GOMarker.VenueInfos( 2 ) );
      args.putInt( GoogleMapFragment.ARGS_FOCUSED_VENUE_ID, 2 );
      args.putIntArray( GoogleMapFragment.ARGS_FILTER_TAG_IDS, new int[]{9} );
      Activity venue = Robolectric.buildActivity( GOOneFragmentActivity.class,
          FeatureHelper.createModalFragmentActivity( activity, GoogleMapFragment.class, args ) ).setup().get();
      MapsRun.idle();
      // The focused venue is filtered out, so no pin shows.
      assertEquals( 0, MapsRun.visibleMarkers( MapsRun.map( venue ) ).size() );
      // With no pin there is no footer.
      assertEquals( View.GONE, venue.findViewById( R.id.map_footer ).getVisibility() );
   }
}
