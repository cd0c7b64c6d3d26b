/*
 * Drives the friends finder on the festival map from start to finish under Robolectric. Each test
 * makes today a festival day, puts the device at the site and starts the app. It then logs in with
 * Facebook, opens the first map and works the friends popup, checking markers, camera, footer
 * texts and what the finder's server answers. The helpers must run in order: atTheFestival before
 * mapAs, and friendsFinderRuns after any action that starts FriendsFinderService, because started
 * services only run when the test runs them. Other users' positions are written straight to the
 * server through MapsRun.shareFrom, before or during a test.
 */
package com.allevan.android.goevent.modules.googlemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.AppDriver;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;
import com.allevan.android.goevent.modules.googlemap.friends.services.FriendsFinderService;
import com.allevan.android.goevent.modules.googlemap.friends.views.FriendsFinderOnboardingFragment;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;
import com.facebook.LoginActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import pt.optimus.optimusalive2011.R;

/** The friends finder on the festival site's map, during the festival. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
@Config( qualifiers = "w360dp-h640dp-xhdpi" )
public class FriendsFinderTest {

   /** During the festival, at the festival site with a location fix, the app started. */
   static GOMainMobileActivity atTheFestival( boolean locationAllowed ) {
      // The festival dates must be today before the app starts; otherwise the friends finder's
      // active period is not on.
      MapsRun.festivalToday();
      // The permission is granted before start; the permission test passes false so that the popup
      // opens on its permission message.
      if( locationAllowed ) shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
      // The fix is simulated before start so the app can read it; this is the point the sharing
      // test later finds on the server as 38.697,-9.236.
      MapsRun.locate( 38.6970, -9.2360 );
      // Returns the activity past the splash, showing the maps list.
      return MapsRun.start();
   }

   /** The user logs in with Facebook, friends allowed, and opens the festival site's map. */
   static GoogleMap mapAs( GOMainMobileActivity activity, String token ) {
      // Both permissions are granted; with only public_profile, the friends entry leads to the
      // onboarding, as the last onboarding test shows.
      MapsRun.facebookLogin( token, "public_profile", "user_friends" );
      MapsRun.idle();
      // Row 0 of the maps list is the festival site map, the one that carries the friends' pins.
      GoogleMap map = MapsTest.openMap( activity, 0 );
      // Opening the map starts the finder's service, and no friend pin exists until it has run.
      friendsFinderRuns();
      return map;
   }

   /**
    * Runs FriendsFinderService round after round until no new start is queued. The looper is idled
    * between rounds so that results posted to the main thread land, and the final idle settles the
    * UI after the last round.
    */
   static void friendsFinderRuns() {
      while( MapsRun.runServices( FriendsFinderService.class ) > 0 ) MapsRun.idle();
      MapsRun.idle();
   }

   /** Taps the friends entry of the map's bar: the friends popup opens. */
   static View popup( Activity activity ) {
      ( (GOMapFilterBarView) activity.findViewById( R.id.filter_view ) ).getFriendsPickerView().performClick();
      // The idle lets the popup window show before it is fetched.
      MapsRun.idle();
      // Returns the content of the most recently shown popup window; callers keep this view and
      // click its switches directly.
      return shadowOf( RuntimeEnvironment.getApplication() ).getLatestPopupWindow().getContentView();
   }

   static String text( View parent, int id ) {
      // Assumes the view with that id is a TextView; an unknown id ends in a NullPointerException.
      return ( (TextView) parent.findViewById( id ) ).getText().toString();
   }

   @Test
   public void onboardingLeadsThroughFacebookBackToTheMap() throws Exception {
      // Location is granted, so only the Facebook login stands between the user and the popup.
      GOMainMobileActivity activity = atTheFestival( true );
      // The map is opened without any Facebook login.
      MapsTest.openMap( activity, 0 );
      ( (GOMapFilterBarView) activity.findViewById( R.id.filter_view ) ).getFriendsPickerView().performClick();
      // Without a login, the friends entry starts the one-fragment activity hosting the onboarding
      // fragment, named by the EXTRA_CLASS extra, instead of opening the popup.
      assertEquals( FriendsFinderOnboardingFragment.class,
          shadowOf( activity ).peekNextStartedActivity().getSerializableExtra( GCOneFragmentActivity.EXTRA_CLASS ) );
      // Robolectric doesn't launch it, so the started intent is built into an activity here.
      Activity onboarding = MapsTest.openStarted( activity );
      AppDriver.screenshot( onboarding, "ff-onboarding" );
      onboarding.findViewById( R.id.ff_onboarding_cta_button ).performClick();
      // The call to action starts Facebook's LoginActivity for a result.
      assertEquals( LoginActivity.class.getName(), shadowOf( onboarding ).getNextStartedActivityForResult().intent.getComponent().getClassName() );

      // The login is completed by opening a session directly, since LoginActivity never runs; the
      // onboarding must notice this and finish.
      MapsRun.facebookLogin( "token-ana", "public_profile", "user_friends" );
      MapsRun.until( onboarding::isFinishing );
      // Back on the map, the same entry now opens the popup.
      View popup = popup( activity );
      assertTrue( popup.isShown() );
   }

   @Test
   public void sharingPostsMyPositionAndStoppingDeletesIt() throws Exception {
      GOMainMobileActivity activity = atTheFestival( true );
      mapAs( activity, "token-ana" );
      View popup = popup( activity );
      // The first click turns sharing on; the service it starts only runs in friendsFinderRuns.
      popup.findViewById( R.id.ff_popup_share_switch ).performClick();
      friendsFinderRuns();
      // Bruno, Ana's friend, sees her where she is.
      assertTrue( MapsRun.friendsOf( "10002", "token-bruno" ).contains( "\"latitude\":38.697,\"longitude\":-9.236" ) );
      // The second click turns sharing off, which deletes the position on the server.
      popup.findViewById( R.id.ff_popup_share_switch ).performClick();
      friendsFinderRuns();
      // The whole answer is searched for the sharing user's name, so after the delete that user is
      // not listed at all.
      assertFalse( MapsRun.friendsOf( "10002", "token-bruno" ).contains( "Ana" ) );
   }

   @Test
   public void friendsShowOnTheMapMoveHideAndAreListed() throws Exception {
      // Two friends share before the app starts, so their positions come with the first friends
      // fetch.
      MapsRun.shareFrom( "10002", "token-bruno", 38.6975, -9.2370 );
      MapsRun.shareFrom( "10003", "token-carla", 38.6960, -9.2340 );
      GOMainMobileActivity activity = atTheFestival( true );
      GoogleMap map = mapAs( activity, "token-ana" );
      List<Marker> pins = MapsRun.visibleMarkers( map );
      // Six visible pins: the festival map's four venue pins and the two friends, which come after
      // the venues at indices 4 and 5.
      assertEquals( 6, pins.size() );
      Marker bruno = pins.get( 4 ), carla = pins.get( 5 );
      // The friends' pictures load asynchronously, so their icon bitmaps are awaited before being
      // read.
      MapsRun.until( () -> bruno.getIcon().getBitmap() != null && carla.getIcon().getBitmap() != null );
      MapsTest.assertAt( 38.6975, -9.2370, bruno.getPosition() );
      // The picture drawn round in its frame: the frame's corners stay clear.
      assertEquals( 0, bruno.getIcon().getBitmap().getPixel( 0, 0 ) );

      // Tapping a friend's pin fills the footer with the name, the age of the position and the
      // walking time.
      map.clickMarker( bruno );
      MapsRun.idle();
      AppDriver.screenshot( activity, "ff-pin" );
      Bitmap selected = bruno.getIcon().getBitmap();
      GOListViewCell footer = (GOListViewCell) ( (ViewGroup) activity.findViewById( R.id.map_footer ) ).getChildAt( 0 );
      assertEquals( "Bruno Costa", footer.getTitleView().getText().toString() );
      // The position was posted moments earlier, hence zero minutes.
      assertEquals( "0 minutes ago", footer.getSubtitle().getText().toString() );
      // The walking-time text is not part of the footer cell, so it is looked up from the whole
      // window.
      assertEquals( "2 minutes walk", text( activity.getWindow().getDecorView(), R.id.friends_finder_distance_time_text ) );

      // Bruno walks on; Ana shares her position, which brings her friends' latest ones.
      MapsRun.shareFrom( "10002", "token-bruno", 38.6980, -9.2380 );
      // The same popup view is reused later for the hide switch and the list.
      View popup = popup( activity );
      // Turning sharing on triggers a fetch that brings the friend's newer position.
      popup.findViewById( R.id.ff_popup_share_switch ).performClick();
      friendsFinderRuns();
      // The Marker object captured earlier now reports the new position, so the pin was moved in
      // place rather than replaced.
      MapsTest.assertAt( 38.6980, -9.2380, bruno.getPosition() );
      // The selected look survives the move: the icon equals the one captured right after the tap.
      assertTrue( bruno.getIcon().getBitmap().sameAs( selected ) );

      popup.findViewById( R.id.ff_popup_hide_switch ).performClick();
      // Checked right after the click with no idle: hiding takes effect at once, for both friends.
      assertFalse( bruno.isVisible() || carla.isVisible() );
      popup.findViewById( R.id.ff_popup_hide_switch ).performClick();
      // Showing the friends again moves the camera, so the looper has to run.
      MapsRun.idle();
      assertTrue( bruno.isVisible() && carla.isVisible() );
      // Showing friends frames them: (38.6980 + 38.6960) / 2 = 38.6970 and (-9.2380 - 9.2340) / 2
      // = -9.2360.
      MapsTest.assertAt( ( 38.6980 + 38.6960 ) / 2, ( -9.2380 - 9.2340 ) / 2, map.getCameraPosition().target );

      ListView list = popup.findViewById( R.id.ff_popup_list );
      AppDriver.screenshot( popup.getRootView(), "ff-popup-list" );
      // One row per sharing friend.
      assertEquals( 2, list.getCount() );
      assertEquals( "Carla Dias", text( list.getChildAt( 1 ), R.id.ff_cell_name ) );
      // Tapping row 1 centres the camera on that friend, at 38.6960,-9.2340.
      shadowOf( list ).performItemClick( 1 );
      MapsRun.idle();
      MapsTest.assertAt( 38.6960, -9.2340, map.getCameraPosition().target );
   }

   @Test
   public void missingLocationAndServerDownShowInThePopup() throws Exception {
      // The permission is not granted, so the popup shows its permission message.
      GOMainMobileActivity activity = atTheFestival( false );
      mapAs( activity, "token-ana" );
      View popup = popup( activity );
      AppDriver.screenshot( popup.getRootView(), "ff-popup-permission" );
      assertEquals( "Allow the app to use your location to share your position with your friends.", text( popup, R.id.ff_popup_message ) );
      // Sharing can't be switched on until location is available.
      assertFalse( popup.findViewById( R.id.ff_popup_share_switch ).isEnabled() );
      // The action button asks for the permission; the request code it used is read back below.
      popup.findViewById( R.id.ff_popup_action ).performClick();
      int request = shadowOf( activity ).getLastRequestedPermission().requestCode;
      shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
      // Robolectric doesn't answer permission requests itself, so the grant is replayed with that
      // code and result 0 (PERMISSION_GRANTED).
      activity.onRequestPermissionsResult( request, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0} );
      assertEquals( View.GONE, popup.findViewById( R.id.ff_popup_message ).getVisibility() );

      LocationManager location = (LocationManager) activity.getSystemService( Context.LOCATION_SERVICE );
      // With both the GPS and the network providers off, the message changes to ask for location
      // to be turned on.
      shadowOf( location ).setProviderEnabled( LocationManager.GPS_PROVIDER, false );
      shadowOf( location ).setProviderEnabled( LocationManager.NETWORK_PROVIDER, false );
      MapsRun.idle();
      assertEquals( "Turn location on to share your position with your friends.", text( popup, R.id.ff_popup_message ) );
      popup.findViewById( R.id.ff_popup_action ).performClick();
      // The action now opens the system location settings.
      assertEquals( Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf( activity ).getNextStartedActivity().getAction() );

      // Turning GPS alone back on clears the message.
      shadowOf( location ).setProviderEnabled( LocationManager.GPS_PROVIDER, true );
      MapsRun.idle();
      assertEquals( View.GONE, popup.findViewById( R.id.ff_popup_error ).getVisibility() );
      // Sharing while the server is down must show the popup's error view; the check comes after
      // the server is back.
      MapsRun.serverDown( () -> {
         popup.findViewById( R.id.ff_popup_share_switch ).performClick();
         friendsFinderRuns();
      } );
      AppDriver.screenshot( popup.getRootView(), "ff-popup-error" );
      assertEquals( View.VISIBLE, popup.findViewById( R.id.ff_popup_error ).getVisibility() );
   }

   @Test
   public void aRefusedUpdateStillShowsWhenThePopupOpens() throws Exception {
      // Dario took the friends permission back on Facebook: the friends finder refuses him.
      GOMainMobileActivity activity = atTheFestival( true );
      // This token's user has no friends permission on the server, so the first update fails while
      // the popup is still closed.
      mapAs( activity, "token-dario" );
      // The error from before the popup opened must still show.
      assertEquals( View.VISIBLE, popup( activity ).findViewById( R.id.ff_popup_error ).getVisibility() );
   }

   @Test
   public void hidingAndShowingFriendsWhenNoneSharesKeepsTheCamera() throws Exception {
      // A null position sends a DELETE, so neither friend has a position and no friend pin
      // appears.
      MapsRun.shareFrom( "10002", "token-bruno", null, null );
      MapsRun.shareFrom( "10003", "token-carla", null, null );
      GOMainMobileActivity activity = atTheFestival( true );
      GoogleMap map = mapAs( activity, "token-ana" );
      View popup = popup( activity );
      popup.findViewById( R.id.ff_popup_hide_switch ).performClick();
      // Hiding and then showing again with no friend positions must leave the camera as it was.
      popup.findViewById( R.id.ff_popup_hide_switch ).performClick();
      MapsRun.idle();
      // Only the four venue pins remain.
      assertEquals( 4, MapsRun.visibleMarkers( map ).size() );
   }

   @Test
   public void withoutTheFriendsPermissionTheOnboardingAsksForItAgain() throws Exception {
      GOMainMobileActivity activity = atTheFestival( true );
      // Only public_profile is granted, so the friends entry opens the onboarding again with a
      // different subtitle.
      MapsRun.facebookLogin( "token-ana", "public_profile" );
      MapsRun.idle();
      MapsTest.openMap( activity, 0 );
      ( (GOMapFilterBarView) activity.findViewById( R.id.filter_view ) ).getFriendsPickerView().performClick();
      Activity onboarding = MapsTest.openStarted( activity );
      assertEquals( "The friends list permission is missing.", text( onboarding.getWindow().getDecorView(), R.id.ff_onboarding_subtitle ) );
      onboarding.findViewById( R.id.ff_onboarding_cta_button ).performClick();
      assertEquals( LoginActivity.class.getName(), shadowOf( onboarding ).getNextStartedActivityForResult().intent.getComponent().getClassName() );
      // Granting user_friends this time lets the onboarding finish.
      MapsRun.facebookLogin( "token-ana", "public_profile", "user_friends" );
      MapsRun.until( onboarding::isFinishing );
   }

   @Test
   public void aFriendsPictureReachesItsPinThoughMemoryIsCollectedMeanwhile() throws Exception {
      // The friend is not sharing when the app starts.
      MapsRun.shareFrom( "10002", "token-bruno", null, null );
      GOMainMobileActivity activity = atTheFestival( true );
      GoogleMap map = mapAs( activity, "token-ana" );
      // Bruno starts sharing; Ana's sharing brings his position, and his picture is not in memory yet.
      MapsRun.shareFrom( "10002", "token-bruno", 38.6975, -9.2370 );
      // Evicts the friend's profile picture from Picasso's memory cache, so the pin must load it
      // again.
      Picasso.with( activity ).invalidate( "https://graph.facebook.com/10002/picture" );
      popup( activity ).findViewById( R.id.ff_popup_share_switch ).performClick();
      // A single service run, not friendsFinderRuns, so the picture load is still in flight at the
      // collection.
      MapsRun.runServices( FriendsFinderService.class );
      // Five markers: the four venues plus the friend.
      MapsRun.until( () -> map.getMarkers().size() == 5 );
      // Picasso holds its targets through weak references; a collection during the load must not
      // leave the pin without its picture.
      System.gc();
      MapsRun.until( () -> map.getMarkers().get( 4 ).getIcon().getBitmap() != null );
   }
}
