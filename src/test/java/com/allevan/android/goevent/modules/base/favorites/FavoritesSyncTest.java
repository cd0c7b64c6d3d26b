/*
 * Checks that favourites edited on the phone and on the account server converge, under
 * Robolectric. The login helper opens a Facebook session with a token and waits until the app
 * knows the user, and favorite edits GOFavoriteManager. A call to GOAccountManager.update or a
 * screen's resume queues FavoritesSyncService, which runStartedSyncs runs on the test thread.
 * server posts straight to the account API with OkHttp to read or change what it stores. Every
 * test logs in first, because server identifies the user through the account manager's user JSON
 * and project id.
 */
package com.allevan.android.goevent.modules.base.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith( RobolectricTestRunner.class )
public class FavoritesSyncTest {
   /**
    * Base of the account API; server appends the user's project id and the favourites path.
    */
   private static final String ACCOUNT = "https://api3.example/account/festival-2016/";

   private Application app;

   @Before
   public void setUp() {
      app = RuntimeEnvironment.getApplication();
   }

   /** A user logged in with Facebook: the session opened with the user's token through the SDK. */
   private void login( String token ) throws Exception {
      GOFacebook facebook = GOFacebook.from( app );
      Session.openActiveSessionWithAccessToken( app, AccessToken.createFromExistingAccessToken( token, null, null,
          AccessTokenSource.TEST_USER, Arrays.asList( "public_profile", "user_friends", "user_likes" ) ), null );
      // Polls up to 100 times, 50 ms apart, idling the main looper so the session's callbacks can
      // run, until the user info is known; the assertion fails the test if it never arrives.
      for( int i = 0; i < 100 && facebook.isFacebookUserInfoUnknown( app ); i++ ) {
         Thread.sleep( 50 );
         shadowOf( Looper.getMainLooper() ).idle();
      }
      assertFalse( "the Graph stand-in answered /me", facebook.isFacebookUserInfoUnknown( app ) );
   }

   /** Runs the favourites syncs that were started, as the system would. */
   private int runStartedSyncs() {
      int runs = 0;
      // Drains every started service but runs only favourites syncs, each on this thread through
      // onHandleIntent; other services are dropped. The returned count lets tests tell whether any
      // sync was started at all.
      for( Intent intent; ( intent = shadowOf( app ).getNextStartedService() ) != null; ) {
         if( intent.getComponent().getClassName().equals( FavoritesSyncService.class.getName() ) ) {
            Robolectric.buildIntentService( FavoritesSyncService.class, intent ).create().get().onHandleIntent( intent );
            runs++;
         }
      }
      // Lets work the syncs posted to the main thread, such as listener calls, run before the
      // assertions.
      shadowOf( Looper.getMainLooper() ).idle();
      return runs;
   }

   /** What the account server holds for the logged-in user ("type:id"), or what it answers to an update. */
   private Set<String> server( String path, String data ) throws Exception {
      GOAccountManager account = GOAccountManager.from( app );
      // The user JSON is always sent, and data only for updates; both paths answer a JSON array
      // that is reduced to "type:id" strings, so type 2 with id 5 gives "2:5".
      FormEncodingBuilder form = new FormEncodingBuilder().add( "user", account.getGCUserJSON() );
      if( data != null ) form.add( "data", data );
      String body = new OkHttpClient().newCall( new Request.Builder().url( ACCOUNT + "user-"
          + account.getUserProjectId() + "/favorites/" + path + "/" ).post( form.build() ).build() ).execute().body().string();
      Set<String> favorites = new HashSet<>();
      JSONArray list = new JSONArray( body );
      for( int i = 0; i < list.length(); i++ ) {
         favorites.add( list.getJSONObject( i ).getInt( "object_type" ) + ":" + list.getJSONObject( i ).getInt( "object_id" ) );
      }
      return favorites;
   }

   private void favorite( int type, int id, boolean add ) {
      GOFavoriteManager.Editor editor = GOFavoriteManager.from( app ).edit();
      if( add ) editor.addBaseObject( "", type, id );
      else editor.removeBaseObject( "", type, id );
      // Edits take effect on commit; the idle lets any main-thread work the commit posted run
      // before the caller continues.
      editor.commit();
      shadowOf( Looper.getMainLooper() ).idle();
   }

   @Test
   public void aFavouriteAddedOnThePhoneReachesTheServerAtTheNextResume() throws Exception {
      login( "token-ana" );
      // Runs and clears the syncs the login started, so the later count sees only the one the
      // resume starts.
      runStartedSyncs();
      favorite( 2, 5, true );
      Robolectric.buildActivity( GOMainMobileActivity.class ).setup();
      assertEquals( "a screen's resume starts the sync", 1, runStartedSyncs() );
      assertTrue( server( "list", null ).contains( "2:5" ) );
   }

   @Test
   public void aFavouriteAddedFromAnotherDeviceAppearsAfterASync() throws Exception {
      login( "token-ana" );
      runStartedSyncs();
      // Marks object 1 of type 0 as a favourite directly on the server, as another device would.
      server( "update", "[{\"object_id\":1,\"object_type\":0,\"delta\":10,\"is_favorite\":1}]" );
      final boolean[] told = {false};
      GOFavoriteManager.from( app ).addFavoriteListener( new GOFavoriteManager.FavoriteListener() {
         @Override
         public void onFavoriteChanged( boolean latestAction ) {
            told[0] = true;
         }
      } );
      // update(true) starts the sync that pulls the server's change; the events list is then
      // expected to hold id "1".
      GOAccountManager.from( app ).update( true );
      runStartedSyncs();
      assertTrue( GOFavoriteManager.from( app ).getEvents().contains( "1" ) );
      assertTrue( "the favourites list hears of it", told[0] );
   }

   @Test
   public void aRemovalOnThePhoneRemovesItOnTheServer() throws Exception {
      login( "token-ana" );
      favorite( 2, 6, true );
      GOAccountManager.from( app ).update( true );
      runStartedSyncs();
      assertTrue( server( "list", null ).contains( "2:6" ) );
      favorite( 2, 6, false );
      // The plain update() is enough to send the pending removal.
      GOAccountManager.from( app ).update();
      runStartedSyncs();
      assertFalse( server( "list", null ).contains( "2:6" ) );
   }

   @Test
   public void withNoNetworkNothingIsSentAndTheActionsWait() throws Exception {
      login( "token-ana" );
      runStartedSyncs();
      ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService( Context.CONNECTIVITY_SERVICE );
      android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
      // With no active network, update starts no sync, and the favourite stays pending on the
      // phone.
      shadowOf( connectivity ).setActiveNetworkInfo( null );
      favorite( 2, 7, true );
      GOAccountManager.from( app ).update( true );
      assertEquals( "nothing is sent", 0, runStartedSyncs() );
      assertFalse( server( "list", null ).contains( "2:7" ) );

      // Restoring the saved network info lets the next update send the waiting action.
      shadowOf( connectivity ).setActiveNetworkInfo( network );
      GOAccountManager.from( app ).update();
      assertEquals( 1, runStartedSyncs() );
      assertTrue( "the waiting action is sent", server( "list", null ).contains( "2:7" ) );
   }

   @Test
   public void afterALogoutEveryActionIsSentAgainAtTheNextLogin() throws Exception {
      login( "token-ana" );
      favorite( 0, 2, true );
      favorite( 2, 3, true );
      GOAccountManager.from( app ).update( true );
      runStartedSyncs();

      // Logging out resets the project id to -1 but keeps the favourite actions waiting to be
      // synced.
      Session.getActiveSession().closeAndClearTokenInformation();
      shadowOf( Looper.getMainLooper() ).idle();
      assertEquals( -1, GOAccountManager.from( app ).getUserProjectId() );
      assertTrue( GOAccountManager.from( app ).hasFavoriteActionsToSync() );

      // A different user logs in; their first sync sends both earlier actions, so they appear on
      // the new user's server list.
      login( "token-carla" );
      runStartedSyncs();
      Set<String> carla = server( "list", null );
      assertTrue( carla.contains( "0:2" ) && carla.contains( "2:3" ) );
   }
}
