/*
 * Shared driver for the map tests. It starts the app as a returning user and advances
 * Robolectric's main looper in 20 ms steps while real threads run. It also runs queued services by
 * hand and reaches the friends finder's server over HTTP the way another user's phone would. The
 * setup helpers (festivalToday, schedule, locate, facebookLogin) write to the app's database, its
 * configuration, the location manager and the Facebook session, so they must be called before the
 * screen that reads them. idle and until are the only ways the tests let time pass, and each UI
 * action is followed by one of them.
 */
package com.allevan.android.goevent.modules.googlemap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.TextureView;
import android.widget.ListView;

import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.derivation.onboarding.GOOnboardingFragment;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;

import com.facebook.AccessToken;
import com.sun.net.httpserver.HttpServer;
import com.facebook.AccessTokenSource;
import com.facebook.NonCachingTokenCachingStrategy;
import com.facebook.Session;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import pt.optimus.optimusalive2011.R;

/** What the map tests share: the app from its launcher, waiting for its threads, its services run, screenshots. */
final class MapsRun {

   private MapsRun() {
   }

   /** The app as a returning user starts it, past the splash: the left menu's first entry, the maps list. */
   static GOMainMobileActivity start() {
      // Marking onboarding as done first lets the launcher intent reach the main screen.
      GOOnboardingFragment.completeOnboarding( RuntimeEnvironment.getApplication() );
      Intent launcher = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER )
          .setClassName( "pt.optimus.optimusalive2011", GOMainMobileActivity.class.getName() );
      // setup takes the activity through create, start and resume.
      GOMainMobileActivity activity = Robolectric.buildActivity( GOMainMobileActivity.class, launcher ).setup().get();
      TextureView splash = activity.findViewById( R.id.texture_view );
      // The splash waits for its texture view's surface; handing it one by hand lets it continue,
      // and the idle carries it through to the maps list.
      splash.getSurfaceTextureListener().onSurfaceTextureAvailable( new SurfaceTexture( 0 ), 1, 1 );
      idle();
      return activity;
   }

   /** Opens the left menu's entry at that position. */
   static void leftMenu( Activity activity, int position ) {
      activity.findViewById( R.id.menubar_left_menu ).performClick();
      // The menu must open before its list can take the click.
      idle();
      ListView menu = activity.findViewById( R.id.left_menu_list );
      shadowOf( menu ).performItemClick( position );
      idle();
   }

   /** Runs the main looper a while, letting other threads work. */
   static void idle() {
      // Ten steps advance 200 ms of looper time and about 200 ms of wall time.
      for( int i = 0; i < 10; i++ ) step();
   }

   /** Runs the main looper until the condition holds (ten seconds at most). */
   static void until( BooleanSupplier condition ) {
      // 500 steps of 20 ms make the ten seconds; the condition is checked before each step, so a
      // condition that already holds costs no time.
      for( int i = 0; i < 500 && !condition.getAsBoolean(); i++ ) step();
      // The condition is checked again so that one met on the very last step still passes.
      assertTrue( "timed out", condition.getAsBoolean() );
   }

   private static void step() {
      // Runs the main-looper tasks due within the next 20 ms, then sleeps 20 ms so that background
      // threads such as downloads and server calls progress in real time.
      shadowOf( Looper.getMainLooper() ).idleFor( java.time.Duration.ofMillis( 20 ) );
      try {
         Thread.sleep( 20 );
      } catch( InterruptedException e ) {
         // An interrupt is turned into an unchecked failure so callers need no throws clause.
         throw new IllegalStateException( e );
      }
   }

   /** Runs, as the system would, the services of that class the app started; drops the others. Returns how many ran. */
   static int runServices( Class<? extends Service> type ) {
      int count = 0;
      Intent intent;
      // Drains the whole started-services queue: intents for other classes are dropped, not
      // requeued, so a later call never sees them. A service that another one starts during the
      // loop is picked up by the same loop.
      while( ( intent = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() ) != null ) {
         if( type.getName().equals( intent.getComponent().getClassName() ) ) {
            // Each matching intent gets a fresh service instance, with start ids 1, 2 and so on.
            Robolectric.buildService( type, intent ).create().startCommand( 0, ++count );
         }
      }
      return count;
   }

   /** The Google map of the map screen the activity shows. */
   static GoogleMap map( Activity activity ) {
      final GoogleMap[] map = new GoogleMap[1];
      ( (MapFragment) activity.getFragmentManager().findFragmentByTag( GoogleMapFragment.MAP_FRAGMENT_TAG_ID ) ).getMapAsync( m -> map[0] = m );
      until( () -> map[0] != null );
      return map[0];
   }

   /** The markers the map shows. */
   static List<Marker> visibleMarkers( GoogleMap map ) {
      return map.getMarkers().stream().filter( Marker::isVisible ).collect( Collectors.toList() );
   }

   /** The festival, and so the friends finder's active period, is on today (the Robolectric clock doesn't reach the app's new Date()). */
   static void festivalToday() {
      // The dates come from the real clock, which the app also reads.
      Context app = RuntimeEnvironment.getApplication();
      String today = new SimpleDateFormat( "yyyy-MM-dd", Locale.US ).format( new Date() );
      for( String key : new String[]{"general_date_start", "general_date_end"} ) {
         // The start and the end date are both set to today, formatted yyyy-MM-dd.
         GOSQLiteProvider.getInstance( app ).getDatabase().execSQL( "UPDATE AppConfiguration SET value = ? WHERE config_key = ?", new Object[]{today, key} );
      }
      // The configuration is flushed so the app reads the new dates.
      GOConfigManager.from( app ).flush( app );
   }

   /** The user logs in with Facebook (a token of stubs/server/users.json), granting those permissions. */
   static void facebookLogin( String token, String... permissions ) {
      // A session that keeps its token nowhere, so no later test finds it.
      Session session = new Session.Builder( RuntimeEnvironment.getApplication() ).setTokenCachingStrategy( new NonCachingTokenCachingStrategy() ).build();
      // The session becomes the active one that the app reads.
      Session.setActiveSession( session );
      // The token is opened as if it came from the Facebook app's web login, carrying exactly the
      // permissions given.
      session.open( AccessToken.createFromExistingAccessToken( token, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList( permissions ) ), null );
   }

   /** Adds rows to the schedule database (the test's own data) and has the maps read again. */
   static void schedule( String sql, Object... values ) {
      Context app = RuntimeEnvironment.getApplication();
      GOSQLiteProvider.getInstance( app ).getDatabase().execSQL( sql, values );
      // The maps are read again so that the new rows appear.
      GOMapManager.from( app ).flush( app );
   }

   /** The device is at that point (a GPS fix the app may read). */
   static void locate( double latitude, double longitude ) {
      Location here = new Location( LocationManager.GPS_PROVIDER );
      here.setLatitude( latitude );
      here.setLongitude( longitude );
      // Stamped with the current time so the fix counts as recent.
      here.setTime( System.currentTimeMillis() );
      // The shadow location manager records this as the provider's latest fix.
      shadowOf( (LocationManager) RuntimeEnvironment.getApplication().getSystemService( Context.LOCATION_SERVICE ) ).simulateLocation( here );
   }

   /** Another user's phone shares its position with the friends finder (null: stops sharing), as the app does. */
   static void shareFrom( String facebookId, String token, Double latitude, Double longitude ) throws Exception {
      // A null latitude sends DELETE to location/ with an empty form; otherwise it sends POST with
      // data={"latitude":…,"longitude":…}, URL-encoded. The longitude is ignored when the latitude
      // is null.
      friendsFinder( latitude == null ? "DELETE" : "POST", facebookId, token, "location/", latitude == null ? ""
          : "&data=" + URLEncoder.encode( "{\"latitude\":" + latitude + ",\"longitude\":" + longitude + "}", "UTF-8" ) );
   }

   /** The friends another user's phone is answered. */
   static String friendsOf( String facebookId, String token ) throws Exception {
      // Returns the server's raw answer as text; tests search it for positions and names.
      return friendsFinder( "POST", facebookId, token, "friends/", "" );
   }

   private static String friendsFinder( String method, String facebookId, String token, String path, String form ) throws Exception {
      // The identity is a Base64 JSON object of the Facebook id and the token, then URL-encoded,
      // and it is sent as the user form field on both calls.
      String user = "user=" + URLEncoder.encode( Base64.getEncoder().encodeToString(
          ( "{\"user_id\":\"" + facebookId + "\",\"access_token\":\"" + token + "\"}" ).getBytes( StandardCharsets.UTF_8 ) ), "UTF-8" );
      // The account call's body carries the user's id; stripping every non-digit keeps that
      // number, so a body of {"id":42} becomes 42.
      String upid = request( "POST", "https://api3.example/account/festival-2016/user/", user ).replaceAll( "\\D", "" );
      // Any extra form fields follow the user field, joined by the & they start with.
      return request( method, "https://api3.example/friendfinder/festival-2016/user/" + upid + "/" + path, user + form );
   }

   private static String request( String method, String url, String form ) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
      connection.setRequestMethod( method );
      // A body is always written, even for DELETE and empty forms.
      connection.setDoOutput( true );
      connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
      connection.getOutputStream().write( form.getBytes( StandardCharsets.UTF_8 ) );
      // getInputStream throws an IOException on an error status, so a refused call fails the test.
      try( InputStream in = connection.getInputStream() ) {
         return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
      }
   }

   /** The stand-in server is down while the action runs. */
   static void serverDown( Runnable action ) throws Exception {
      // The running servers are kept in a system property as an Object array; removing it lets the
      // restart below start fresh.
      Object[] running = (Object[]) System.getProperties().remove( "stub.servers" );
      // The entries from index 1 on are stopped at once, with no delay.
      for( int i = 1; i < running.length; i++ ) ( (HttpServer) running[i] ).stop( 0 );
      try {
         action.run();
      } finally {
         // The restart sits in finally so that a failing action doesn't leave later steps without
         // a server.
         server.StubServer.start();
      }
   }
}
