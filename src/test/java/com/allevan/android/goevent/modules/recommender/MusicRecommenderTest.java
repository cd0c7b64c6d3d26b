/*
 * Exercises the music recommender from end to end. start() prepares a user who has logged in,
 * openFromRightMenu() builds the one-fragment activity that the right menu starts, and the
 * fragment in R.id.fragment then moves from welcome to analysis to results. Robolectric only
 * records the MusicRecommenderService starts the app makes, so runServices() runs them by hand and
 * counts the fetch-recommendations ones as posts to the server. runUntilResults() alternates that
 * with advancing the paused main looper. startHoldingDatabaseReads() captures AsyncTask work so a
 * test decides the order of the database reads, and texts() flattens visible text into a
 * pipe-separated string for the assertions.
 */
package com.allevan.android.goevent.modules.recommender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.AppDriver;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.GOOneFragmentActivity;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.detail.GODetailFragment;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import pt.optimus.optimusalive2011.R;

/**
 * The music recommender, opened from the right menu, on the users of stubs/server/users.json
 * (Facebook likes) and stubs/server/music.json (Spotify saved tracks and playlists).
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
@Config( qualifiers = "w360dp-h760dp", shadows = MusicRecommenderTest.ShadowPlatformDependent.class,
    instrumentedPackages = {"com.allevan.android.goevent.modules.recommender", "rx.internal.util"} )
public class MusicRecommenderTest {

   /**
    * RxJava reads the Android version through the system class loader, where Robolectric's
    * android.os.Build can't start; on a device it reads the running one.
    */
   @Implements( className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false )
   public static class ShadowPlatformDependent {
      @Implementation
      protected static int resolveAndroidApiVersion() {
         // Answers the SDK level that Robolectric emulates, so RxJava's platform check agrees with
         // the configured device.
         return android.os.Build.VERSION.SDK_INT;
      }
   }

   // The application Robolectric created for the test; its preferences, recorded service starts
   // and package manager are all read through it.
   private final Application app = RuntimeEnvironment.getApplication();
   // Set by start(), then clicked on and read for started intents by openFromRightMenu().
   private GOMainMobileActivity main;

   /**
    * The app of a user who went through onboarding and logged in to Spotify (its token stored as
    * the login stores it) and to Facebook (a session opened with a token through the SDK), with
    * favourite artists.
    */
   private void start( String facebookToken, String spotifyToken, String spotifyUser, int... favouriteArtists ) throws Exception {
      // The flags are committed before the activity is built, so it opens past onboarding and
      // finds the Spotify login. The expiration lies an hour ahead, so the token stays valid for
      // the whole test.
      app.getSharedPreferences( "goevent", 0 ).edit().putBoolean( GOUtils.getOnboardingKey(), true )
          .putString( GOUtils.getSpotifyAccessToken(), spotifyToken ).putString( GOUtils.getSpotifyUserId(), spotifyUser )
          .putLong( GOUtils.getSpotifyTokenExpiration(), System.currentTimeMillis() + 3600000 ).commit();
      // Built from the package's launcher intent, as the system would start the app.
      Intent launcher = app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() );
      main = Robolectric.buildActivity( GOMainMobileActivity.class, launcher ).setup().get();
      // The session is opened with a token, not a login screen. The user's info arrives
      // asynchronously, which is why await polls for it before favourites are added.
      Session.openActiveSessionWithAccessToken( app, AccessToken.createFromExistingAccessToken( facebookToken, null, null,
          AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList( "public_profile", "user_friends", "user_likes" ) ), null );
      await( () -> !GOFacebook.from( app ).isFacebookUserInfoUnknown( app ) );
      GOFavoriteManager.Editor favourites = GOFavoriteManager.from( app ).edit();
      // Each favourite is added with type 2 and the given id, and commit stores them all before
      // any screen reads them.
      for( int id : favouriteArtists ) favourites.addBaseObject( "", 2, id );
      favourites.commit();
   }

   // Polls up to 500 times, each round advancing the looper 10 ms and sleeping 10 ms of real time
   // so background threads can progress, which gives at most about 5 s. The final assertion fails
   // the test if the condition never held.
   private void await( BooleanSupplier condition ) throws InterruptedException {
      for( int i = 0; i < 500 && !condition.getAsBoolean(); i++ ) {
         idle( 10 );
         Thread.sleep( 10 );
      }
      assertTrue( condition.getAsBoolean() );
   }

   // Advances the paused main looper's clock by ms, running every message due within that span;
   // idle(0) runs only what is already due.
   private static void idle( long ms ) {
      shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( ms ) );
   }

   private Activity openFromRightMenu() {
      // A second of looper time lets work the main activity posted at startup run before its
      // right-menu entry is clicked.
      idle( 1000 );
      main.findViewById( R.id.music_recommender ).performClick();
      // The click only records the intent, so the activity it names is built and set up here,
      // giving a fresh screen on every call.
      Intent next = shadowOf( main ).getNextStartedActivity();
      assertEquals( GOOneFragmentActivity.class.getName(), next.getComponent().getClassName() );
      return Robolectric.buildActivity( GOOneFragmentActivity.class, next ).setup().get();
   }

   private static Fragment screen( Activity modal ) {
      // The shown fragment is replaced as the flow moves on, so callers look it up again instead
      // of keeping it.
      return modal.getFragmentManager().findFragmentById( R.id.fragment );
   }

   /** Runs the recommender services the app started, as the system would; counts the posts of what was gathered. */
   private int runServices() {
      int posts = 0;
      Intent intent;
      // Drains every service start recorded since the last drain; starts of other services are
      // dropped without running.
      while( ( intent = shadowOf( app ).getNextStartedService() ) != null ) {
         if( intent.getComponent().getClassName().equals( MusicRecommenderService.class.getName() ) ) {
            // Only ACTION_FETCH_RECOMMENDATIONS counts as a post; other actions of the service run
            // but aren't counted.
            posts += MusicRecommenderService.ACTION_FETCH_RECOMMENDATIONS.equals( intent.getAction() ) ? 1 : 0;
            // onHandleIntent runs directly on the test thread, so its work ends before the loop
            // looks for the next start, including any start it made itself.
            Robolectric.buildService( MusicRecommenderService.class, intent ).create().get().onHandleIntent( intent );
         }
      }
      // Runs what the services posted back to the main thread.
      idle( 0 );
      return posts;
   }

   /** Runs the started services and lets time pass until the results show; answers the number of posts. */
   private int runUntilResults( Activity modal ) throws InterruptedException {
      int posts = 0;
      // At most 100 rounds of 100 ms of looper time, about 10 s. It returns even if the results
      // never show, leaving that check to the caller, and the sum counts posts across all rounds.
      for( int i = 0; i < 100 && !( screen( modal ) instanceof MusicRecommenderResultsFragment ); i++ ) {
         posts += runServices();
         idle( 100 );
         Thread.sleep( 10 );
      }
      return posts;
   }

   /** Starts the analysis; its reads of the database wait, to be run in the order they were started. */
   private static List<Runnable> startHoldingDatabaseReads( Activity modal ) {
      List<Runnable> reads = new ArrayList<>();
      // Every AsyncTask started by the click is queued instead of run. The executor is restored
      // right after, so later tasks run normally.
      ShadowPausedAsyncTask.overrideExecutor( reads::add );
      modal.findViewById( R.id.btn_mr ).performClick();
      // idle(0) runs the work the click posted, so its tasks reach the queue before the executor
      // is restored.
      idle( 0 );
      ShadowPausedAsyncTask.overrideExecutor( null );
      return reads;
   }

   /** From the welcome screen's start to the results. */
   private Activity recommend( String facebookToken, String spotifyToken, String spotifyUser, int... favourites ) throws Exception {
      start( facebookToken, spotifyToken, spotifyUser, favourites );
      Activity modal = openFromRightMenu();
      modal.findViewById( R.id.btn_mr ).performClick();
      runUntilResults( modal );
      // ... and until the results' loader has read them.
      for( int i = 0; i < 100 && ReflectionHelpers.getField( screen( modal ), "allTitles" ) == null; i++ ) {
         idle( 100 );
         Thread.sleep( 10 );
      }
      return modal;
   }

   /** The texts shown under a view. */
   private static String texts( View view ) {
      // A view that is not VISIBLE adds nothing, and neither do its children.
      if( view.getVisibility() != View.VISIBLE ) return "";
      // Each non-empty TextView, buttons included, ends with "|", so a title "Error" followed by a
      // button "OK" reads "Error|OK|".
      if( view instanceof TextView ) return ( (TextView) view ).length() > 0 ? ( (TextView) view ).getText() + "|" : "";
      StringBuilder texts = new StringBuilder();
      // Children are visited in order, depth first; a view that is neither a group nor a TextView
      // adds an empty string.
      for( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup) view ).getChildCount(); i++ ) {
         texts.append( texts( ( (ViewGroup) view ).getChildAt( i ) ) );
      }
      return texts.toString();
   }

   /** A user's playlists, as the Spotify stand-in holds them. */
   private static List<JsonObject> playlists( String user, String token ) throws Exception {
      // The request goes out through OkHttp with the user's bearer token, apart from the app, to
      // see what the app left on the account.
      String body = new OkHttpClient().newCall( new Request.Builder().url( "https://api.spotify.com/v1/users/" + user + "/playlists" )
          .addHeader( "Authorization", "Bearer " + token ).build() ).execute().body().string();
      List<JsonObject> playlists = new ArrayList<>();
      // Only the response's "items" array is kept, in the order the server lists it.
      for( JsonElement e : JsonParser.parseString( body ).getAsJsonObject().getAsJsonArray( "items" ) ) playlists.add( e.getAsJsonObject() );
      return playlists;
   }

   @Test
   public void welcomeChoosesTheSourcesAndStartsTheAnalysis() throws Exception {
      start( "token-ana", "spotify-token-ana", "ana" );
      Activity modal = openFromRightMenu();
      CheckBox favourites = modal.findViewById( R.id.check_favorites );
      CheckBox facebook = modal.findViewById( R.id.check_facebook );
      CheckBox spotify = modal.findViewById( R.id.check_spotify );
      View go = modal.findViewById( R.id.btn_mr );
      // With no favourites stored, that box is unchecked and disabled, while the two logged-in
      // sources start checked.
      assertFalse( favourites.isChecked() || favourites.isEnabled() );
      assertTrue( facebook.isChecked() && spotify.isChecked() && go.isEnabled() );
      facebook.performClick();
      spotify.performClick();
      // With no source checked, the start button is disabled.
      assertFalse( go.isEnabled() );
      assertTrue( app.getSharedPreferences( "goevent", 0 ).getBoolean( GOUtils.getMusicRecommenderHasBeenUsed(), false ) );

      // Storing a favourite and reopening the menu gives a fresh screen that now offers
      // favourites, checked.
      GOFavoriteManager.Editor editor = GOFavoriteManager.from( app ).edit();
      editor.addBaseObject( "", 2, 4 );
      editor.commit();
      modal = openFromRightMenu();
      AppDriver.screenshot( modal, "recommender_welcome" );
      assertTrue( ( (CheckBox) modal.findViewById( R.id.check_favorites ) ).isChecked() );
      ( (CheckBox) modal.findViewById( R.id.check_spotify ) ).performClick();
      // The analysis fragment receives the three choices as boolean arguments: favourites and
      // Facebook on, Spotify off.
      modal.findViewById( R.id.btn_mr ).performClick();
      idle( 0 );
      Bundle args = screen( modal ).getArguments();
      assertTrue( screen( modal ) instanceof MusicRecommenderAnalysisFragment );
      assertTrue( args.getBoolean( MusicRecommenderAnalysisFragment.EXTRA_USE_FAVORITES ) );
      assertTrue( args.getBoolean( MusicRecommenderAnalysisFragment.EXTRA_USE_FACEBOOK ) );
      assertFalse( args.getBoolean( MusicRecommenderAnalysisFragment.EXTRA_USE_SPOTIFY ) );
   }

   @Test
   public void analysisGathersTheSourcesPostsThemOnceAndShowsTheResults() throws Exception {
      start( "token-ana", "spotify-token-ana", "ana", 4 );
      Activity modal = openFromRightMenu();
      // The database reads are held so that the network sources answer first.
      List<Runnable> databaseReads = startHoldingDatabaseReads( modal );
      // The time the analysis shows is kept so it can be compared with the time the results
      // appear.
      long shown = SystemClock.uptimeMillis();
      // Facebook and Spotify answer before the favourites are read from the database.
      assertEquals( 0, runServices() );
      // The held reads run in the order they were started, which lets the analysis finish
      // gathering.
      databaseReads.forEach( Runnable::run );
      idle( 2500 );
      AppDriver.screenshot( modal, "recommender_analysis" );
      // The first names of the likes, of Spotify and of the favourites, against festival artists.
      String names = texts( modal.findViewById( R.id.names_view ) );
      // The rows alternate a name of the user's with a festival artist's name, both in capitals.
      assertTrue( names, names.matches( "NORTHERN LIGHTS\\|[A-Z ]+\\|THE HARBOUR BAND\\|[A-Z ]+\\|JAZZ QUARTET\\|[A-Z ]+\\|SARA VELOSO\\|[A-Z ]+\\|" ) );
      // The user's names in black, the festival's in green.
      ViewGroup rows = modal.findViewById( R.id.names_view );
      assertEquals( Color.BLACK, ( (TextView) rows.getChildAt( 0 ) ).getCurrentTextColor() );
      assertFalse( ( (TextView) rows.getChildAt( 1 ) ).getCurrentTextColor() == Color.BLACK );

      // One post in all carries the three sources.
      assertEquals( 1, runUntilResults( modal ) );
      long elapsed = SystemClock.uptimeMillis() - shown;
      // The results appear at least 5 s of looper time after the analysis was shown, even though
      // the answer came earlier, and before 8 s.
      assertTrue( elapsed + " ms", elapsed >= 5000 && elapsed < 8000 );
      Fragment results = screen( modal );
      assertFalse( results.getArguments().containsKey( MusicRecommenderResultsFragment.EXTRA_IS_ERROR ) );
      // A successful result sets the has-results flag.
      assertTrue( app.getSharedPreferences( "goevent", 0 ).getBoolean( GOUtils.getMusicRecommenderHasResults(), false ) );
      // Four more seconds bring no further post and leave the same fragment on screen, so nothing
      // reruns the analysis.
      idle( 4000 );
      assertEquals( 0, runServices() );
      assertTrue( screen( modal ) == results );
   }

   @Test
   public void resultsShowPerfectMatchesThenTheOthersWithWhatLedToThemAndOpenTheTappedArtist() throws Exception {
      Activity modal = recommend( "token-ana", "spotify-token-ana", "ana", 4 );
      AppDriver.screenshot( modal, "recommender_results" );
      ListView list = modal.findViewById( android.R.id.list );
      String rows = texts( list );
      // Perfect matches come first under their count, then the other suggestions under theirs.
      assertTrue( rows, rows.startsWith( "2 perfect matches|Sara Veloso|Mono Parade|6 other suggestions|" ) );
      // The names arrive at the server as they were sent, with their "+" and "%".
      assertTrue( rows, rows.contains( "Kite Theory|Because you like Salt + Pepper Club, Northern Lights|" ) );
      assertTrue( rows, rows.contains( "Dune Riders|Because you like The Harbour Band, 100% Vinyl, Mono Parade|" ) );

      // Chosen with the keyboard (the key leaves touch mode, as the system does): down the list,
      // which scrolls as the selection passes its last row, then Enter.
      ReflectionHelpers.callInstanceMethod( list.getViewRootImpl(), "ensureTouchMode", ClassParameter.from( boolean.class, false ) );
      list.requestFocus();
      // Each step sends one DOWN and UP pair, and idle(0) lets the list lay out and scroll before
      // the selected row is read.
      while( !texts( list.getSelectedView() ).contains( "Northbound Echo" ) ) {
         list.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN ) );
         list.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN ) );
         idle( 0 );
      }
      list.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER ) );
      list.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER ) );
      // Enter on the selected row opens the artist's detail: GODetailFragment in a one-fragment
      // activity, with the artist's id and type in its arguments.
      Intent detail = shadowOf( modal ).getNextStartedActivity();
      assertEquals( GODetailFragment.class, detail.getSerializableExtra( GCOneFragmentActivity.EXTRA_CLASS ) );
      Bundle args = detail.getBundleExtra( GCOneFragmentActivity.EXTRA_ARGS );
      assertEquals( 5, args.getInt( "com.allevan.android.goevent.extra.GOEVENT_ID" ) );
      assertEquals( 2, args.getInt( "com.allevan.android.goevent.extra.GOEVENT_TYPE" ) );

      // Refresh replaces the results with the welcome screen.
      modal.findViewById( R.id.action_bar_refresh ).performClick();
      idle( 0 );
      assertTrue( screen( modal ) instanceof MusicRecommenderWelcomeFragment );
      // Once there are results, the right menu opens on them.
      assertTrue( screen( openFromRightMenu() ) instanceof MusicRecommenderResultsFragment );
   }

   @Test
   public void playlistTakesTwoTopTracksOfEachRecommendedArtistFoundOnSpotifyAndOffersToOpenIt() throws Exception {
      Activity results = recommend( "token-ana", "spotify-token-ana", "ana", 4 );
      results.findViewById( R.id.playlist_button ).performClick();
      // The playlist screen is started for a result, and its recorded intent is used to build that
      // activity by hand.
      Intent next = shadowOf( results ).getNextStartedActivityForResult().intent;
      // The screen turns while the playlist is being made: the work goes on, and runs once.
      Activity processor = Robolectric.buildActivity( GOBlurModalOneFragmentActivity.class, next ).setup().recreate().get();
      await( () -> processor.findViewById( R.id.open_button ).getVisibility() == View.VISIBLE );
      // A second of real time gives any duplicate run the chance to show up in the log before the
      // count is taken.
      Thread.sleep( 1000 );
      // The track-count metric is logged once, so the work survived the recreation without running
      // twice.
      assertEquals( 1, ShadowLog.getLogsForTag( "Metrics" ).stream().filter( log -> log.msg.contains( "spotify_recommended_track_count" ) ).count() );
      AppDriver.screenshot( processor, "recommender_playlist" );
      assertTrue( texts( processor.getWindow().getDecorView() ).contains( "Playlist created|Your playlist is ready in Spotify.|" ) );

      List<JsonObject> playlists = playlists( "ana", "spotify-token-ana" );
      // The newest playlist is taken to be the last one listed.
      JsonObject festival = playlists.get( playlists.size() - 1 );
      assertEquals( "Festival 2016 recommendations", festival.get( "name" ).getAsString() );
      // Six recommended artists, five of them on Spotify.
      assertEquals( 10, festival.getAsJsonObject( "tracks" ).get( "total" ).getAsInt() );

      PackageInfo spotifyApp = new PackageInfo();
      spotifyApp.packageName = "com.spotify.music";
      // With the Spotify package installed, Open fires ACTION_VIEW on the playlist's uri.
      shadowOf( app.getPackageManager() ).installPackage( spotifyApp );
      processor.findViewById( R.id.open_button ).performClick();
      Intent open = shadowOf( processor ).getNextStartedActivity();
      assertEquals( Intent.ACTION_VIEW, open.getAction() );
      assertEquals( festival.get( "uri" ).getAsString(), open.getDataString() );
   }

   @Test
   public void playlistOfTheSameNameHasItsTracksReplaced() throws Exception {
      // Bruno's token is the one the token service gives for his login's code, as the player's login stores it.
      String token = JsonParser.parseString( new OkHttpClient().newCall( new Request.Builder().url( "https://api3.example/spotify/swap" )
          .post( new FormEncodingBuilder().add( "code", "code-bruno" ).build() ).build() ).execute().body().string() )
          .getAsJsonObject().get( "access_token" ).getAsString();
      // The user already holds a single playlist before the recommender runs.
      assertEquals( 1, playlists( "bruno", token ).size() );
      Activity results = recommend( "token-bruno", token, "bruno" );
      results.findViewById( R.id.playlist_button ).performClick();
      Intent next = shadowOf( results ).getNextStartedActivityForResult().intent;
      Activity processor = Robolectric.buildActivity( GOBlurModalOneFragmentActivity.class, next ).setup().get();
      await( () -> processor.findViewById( R.id.open_button ).getVisibility() == View.VISIBLE );
      List<JsonObject> playlists = playlists( "bruno", token );
      // Still one playlist: the existing one was reused rather than a second one created.
      assertEquals( 1, playlists.size() );
      // Kite Theory's two top tracks; Velvet Static isn't on Spotify.
      assertEquals( 2, playlists.get( 0 ).getAsJsonObject( "tracks" ).get( "total" ).getAsInt() );
   }

   @Test
   public void noRecommendationShowsTheEmptyStateAndAFailingServerTheErrorState() throws Exception {
      // Carla likes nothing on Facebook; her Spotify token is one the server doesn't know.
      start( "token-carla", "spotify-token-expired", "carla" );
      Activity modal = openFromRightMenu();
      ( (CheckBox) modal.findViewById( R.id.check_spotify ) ).performClick();
      // Spotify is unchecked, which leaves only Facebook, and this user's likes are empty.
      modal.findViewById( R.id.btn_mr ).performClick();
      runUntilResults( modal );
      AppDriver.screenshot( modal, "recommender_empty" );
      // An empty answer is a result and not an error: the empty state shows and no playlist can be
      // made.
      assertTrue( texts( modal.findViewById( R.id.stateful_view ) ).contains( "No recommendations found" ) );
      assertEquals( View.GONE, modal.findViewById( R.id.playlist_button ).getVisibility() );

      modal.findViewById( R.id.action_bar_refresh ).performClick();
      idle( 0 );
      ( (CheckBox) modal.findViewById( R.id.check_facebook ) ).performClick();
      // After refresh, Facebook is unchecked as well, which leaves only Spotify with a token the
      // server rejects, so the results open flagged as an error.
      modal.findViewById( R.id.btn_mr ).performClick();
      runUntilResults( modal );
      AppDriver.screenshot( modal, "recommender_error" );
      assertTrue( screen( modal ).getArguments().getBoolean( MusicRecommenderResultsFragment.EXTRA_IS_ERROR ) );
      assertTrue( texts( modal.findViewById( R.id.stateful_view ) ).contains( "Something went wrong" ) );
      // The default of true makes this fail if the flag was never written, so an error stores
      // has-results as false.
      assertFalse( app.getSharedPreferences( "goevent", 0 ).getBoolean( GOUtils.getMusicRecommenderHasResults(), true ) );

      // The app comes back after the system ended it: Facebook's SDK holds no session yet.
      modal.findViewById( R.id.action_bar_refresh ).performClick();
      idle( 0 );
      ( (CheckBox) modal.findViewById( R.id.check_spotify ) ).performClick();
      modal.findViewById( R.id.btn_mr ).performClick();
      // The SDK's static active session is cleared after the start, so the gathering finds no
      // Facebook session and the results open as an error.
      ReflectionHelpers.setStaticField( Session.class, "activeSession", null );
      runUntilResults( modal );
      assertTrue( screen( modal ).getArguments().getBoolean( MusicRecommenderResultsFragment.EXTRA_IS_ERROR ) );
   }

   @Test
   public void favouritesAloneArePostedOnce() throws Exception {
      start( "token-ana", "spotify-token-ana", "ana", 4 );
      Activity modal = openFromRightMenu();
      ( (CheckBox) modal.findViewById( R.id.check_facebook ) ).performClick();
      ( (CheckBox) modal.findViewById( R.id.check_spotify ) ).performClick();
      // The favourites' read ends before the read of the festival's names.
      List<Runnable> databaseReads = startHoldingDatabaseReads( modal );
      // Reversing the queue swaps the start order of the two reads.
      Collections.reverse( databaseReads );
      databaseReads.forEach( Runnable::run );
      // Even with the reads ending in that order, the favourites are posted exactly once.
      assertEquals( 1, runUntilResults( modal ) );
   }
}
