/*
 * Tests push messaging end to end: registration with the push service, unregistration from
 * settings, and the handling of received messages. The helpers play the outside parties.
 * restartWithPushService installs the services framework package and runs the app's start again,
 * while registration and receive broadcast the service's replies and messages. runRegistrations
 * runs the app's registration service on the test thread, and PushEndpoints on the stub server
 * holds the ids it was sent. pushIntents drains the started-service queue, so each call sees only
 * what was started since the one before.
 */
package com.allevan.android.goevent.goframework.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.GODetailsIntent;
import com.allevan.android.goevent.goframework.manager.GONotificationManager;

import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.settings.SettingsListActivity;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.optimus.optimusalive2011.R;
import server.PushEndpoints;

@RunWith( RobolectricTestRunner.class )
public class PushNotificationsTest {

   private final Application app = RuntimeEnvironment.getApplication();

   /** The app's next start, on a device that now has the Google services framework. */
   private void restartWithPushService() {
      PackageInfo gsf = new PackageInfo();
      gsf.packageName = "com.google.android.gsf";
      shadowOf( app.getPackageManager() ).installPackage( gsf );
      // Calling onCreate again on the same application repeats the app's start-up work, now with
      // the package present.
      app.onCreate();
   }

   /** The push intents the app started since the last call: REGISTER to the push service, its own registrations. */
   private List<Intent> pushIntents() {
      List<Intent> started = new ArrayList<>();
      // Drains the whole queue. Services of other types are read and dropped, so later calls don't
      // see them.
      for( Intent i; ( i = shadowOf( app ).getNextStartedService() ) != null; ) {
         // No component means an implicit intent, such as the REGISTER sent to the push service by
         // package.
         if( i.getComponent() == null || i.getComponent().getClassName().equals( GOGCMRegistrationService.class.getName() ) ) {
            started.add( i );
         }
      }
      return started;
   }

   /** Runs the registrations the app started (IntentService work, here on the test's thread). */
   private void runRegistrations() {
      for( Intent i : pushIntents() ) {
         // Calls onHandleIntent directly, so the server call finishes before the next line.
         Robolectric.buildService( GOGCMRegistrationService.class, i ).create().get().onHandleIntent( i );
      }
   }

   private GOMainMobileActivity launch( Intent intent ) {
      app.getSharedPreferences( "goevent", Context.MODE_PRIVATE ).edit().putBoolean( GOUtils.getOnboardingKey(), true ).commit();
      return Robolectric.buildActivity( GOMainMobileActivity.class, intent ).setup().get();
   }

   /** From the start, the right menu's settings: a tap on the notifications row. */
   private void toggleNotificationsInSettings() {
      GOMainMobileActivity main = launch( new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ) );
      main.findViewById( R.id.menubar_right_menu ).performClick();
      main.findViewById( R.id.settings ).performClick();
      // The settings tap only asks for SettingsListActivity; the activity is built here from the
      // intent that main started.
      SettingsListActivity settings = Robolectric.buildActivity( SettingsListActivity.class,
          shadowOf( main ).getNextStartedActivity() ).setup().get();
      ListView rows = settings.findViewById( android.R.id.list );
      // Row 1 of the settings list is taken to be the notifications row.
      rows.performItemClick( rows.getChildAt( 1 ), 1, 1 );
   }

   private void registration( String extra, String value ) {
      app.sendBroadcast( new Intent( "com.google.android.c2dm.intent.REGISTRATION" )
          .setPackage( app.getPackageName() ).putExtra( extra, value ) );
      // The broadcast reaches the app's receiver only when the main looper runs.
      shadowOf( Looper.getMainLooper() ).idle();
   }

   @Test
   public void registersOnceAndUnregistersWhenTurnedOff() {
      restartWithPushService();
      // The first push intent is the REGISTER request sent to the services framework package.
      Intent register = pushIntents().get( 0 );
      assertEquals( "com.google.android.c2dm.intent.REGISTER", register.getAction() );
      assertEquals( "com.google.android.gsf", register.getPackage() );
      // The push service answers with the id.
      registration( "registration_id", "reg-1" );
      runRegistrations();
      assertEquals( Integer.valueOf( 0 ), PushEndpoints.registrations.get( "reg-1" ) ); // English: language 0

      // A later start, with the id already registered, starts no push work.
      app.onCreate();
      assertTrue( pushIntents().isEmpty() );

      // Tapping the row while notifications are on turns them off, which starts an unregistration.
      toggleNotificationsInSettings();
      runRegistrations();
      assertFalse( PushEndpoints.registrations.containsKey( "reg-1" ) );
   }

   @Test
   public void offAsksNothingAnErrorRegistersNothingAndAnUpgradeRegistersTheKnownId() {
      // Notifications are turned off before the first start with the services framework present.
      app.getSharedPreferences( "goevent", Context.MODE_PRIVATE ).edit().putBoolean( GOUtils.getNotification(), false ).commit();
      restartWithPushService();
      assertTrue( pushIntents().isEmpty() );

      // Tapping the row now turns them on, which asks the push service for an id.
      toggleNotificationsInSettings();
      assertEquals( "com.google.android.gsf", pushIntents().get( 0 ).getPackage() );
      // An error reply starts no registration with the server.
      registration( "error", "SERVICE_NOT_AVAILABLE" );
      assertTrue( pushIntents().isEmpty() );
      registration( "registration_id", "reg-2" );
      runRegistrations();

      // An upgrade forgets what was registered: the known id is registered again, the push service isn't asked.
      PushEndpoints.registrations.remove( "reg-2" );
      // Storing 80 as the application version makes the next start take the upgrade path checked
      // below.
      app.getSharedPreferences( "goevent", Context.MODE_PRIVATE ).edit().putInt( GOUtils.getApplicationVersionKey(), 80 ).commit();
      app.onCreate();
      List<Intent> again = pushIntents();
      // The first intent goes to the registration service with the already known id, not as
      // REGISTER to the push service.
      assertEquals( GOGCMRegistrationService.class.getName(), again.get( 0 ).getComponent().getClassName() );
      Robolectric.buildService( GOGCMRegistrationService.class, again.get( 0 ) ).create().get().onHandleIntent( again.get( 0 ) );
      assertEquals( Integer.valueOf( 0 ), PushEndpoints.registrations.get( "reg-2" ) );
   }

   /** The push service delivers a message. */
   private void receive( String id, String message, String url ) throws InterruptedException {
      app.sendBroadcast( new Intent( "com.google.android.c2dm.intent.RECEIVE" ).setPackage( app.getPackageName() )
          .putExtra( "id", id ).putExtra( "message", message ).putExtra( "url", url ) );
      shadowOf( Looper.getMainLooper() ).idle();
      Thread.sleep( 5 ); // the next one is newer
   }

   @Test
   public void aMessageTapOpensTheAppOnWhatItPointsTo() throws Exception {
      receive( "m1", "Dune Riders start in 15 minutes", "internal://artists/2" );
      NotificationManager notifications = (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE );
      Notification posted = shadowOf( notifications ).getAllNotifications().get( 0 );
      assertEquals( "Dune Riders start in 15 minutes", shadowOf( posted ).getContentText() );

      posted.contentIntent.send();
      Intent tap = shadowOf( app ).getNextStartedActivity();
      assertEquals( "m1", tap.getStringExtra( GONotificationManager.EXTRA_NOTIFICATION_ID ) );
      launch( tap );
      assertTrue( GONotificationManager.from( app ).getNotifications().get( 0 ).optBoolean( "read" ) );
      Intent detail = shadowOf( app ).getNextStartedActivity();
      assertEquals( 2, detail.getBundleExtra( GCOneFragmentActivity.EXTRA_ARGS ).getInt( GODetailsIntent.EXTRA_GOEVENT_ID ) );
   }

   @Test
   public void theNotificationsTabListsTheMessagesAndATapProcessesOne() throws Exception {
      receive( "m1", "Gates open at 16:00", null );
      receive( "m2", "New: the festival playlist", "https://music.example/playlist" );
      GOMainMobileActivity main = launch( new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ) );
      // Opens the right menu; the next line picks its second tab, the notifications page.
      main.findViewById( R.id.menubar_right_menu ).performClick();
      ( (ViewGroup) main.findViewById( R.id.tabbar ) ).getChildAt( 1 ).performClick();
      shadowOf( Looper.getMainLooper() ).idle();
      ListView list = main.findViewById( R.id.pager ).findViewById( android.R.id.list );
      TextView first = list.getChildAt( 0 ).findViewById( R.id.notification_message );
      // m2 arrived last and is listed first.
      assertEquals( "New: the festival playlist", first.getText().toString() );
      assertEquals( 2, list.getChildCount() );

      list.performItemClick( list.getChildAt( 0 ), 0, 0 );
      assertEquals( "https://music.example/playlist", shadowOf( main ).getNextStartedActivity().getDataString() );
      // Runs the refresh that follows the tap, so the rows are bound again.
      shadowOf( Looper.getMainLooper() ).idle();
      // m2 is now read; m1 was not tapped and keeps its marker.
      assertEquals( View.INVISIBLE, list.getChildAt( 0 ).findViewById( R.id.notification_unread ).getVisibility() );
      assertEquals( View.VISIBLE, list.getChildAt( 1 ).findViewById( R.id.notification_unread ).getVisibility() );
   }

   @Test
   public void aMessageWithoutIdIsDroppedAndALinkWithoutScreenOpensNothing() throws Exception {
      NotificationManager notifications = (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE );
      receive( null, "Lost", null );
      // A message with no id posts no notification.
      assertTrue( shadowOf( notifications ).getAllNotifications().isEmpty() );
      receive( "m3", "The shows were updated", "internal://shows/3" );
      shadowOf( notifications ).getAllNotifications().get( 0 ).contentIntent.send();
      launch( shadowOf( app ).getNextStartedActivity() );
      assertTrue( GONotificationManager.from( app ).getNotifications().get( 0 ).optBoolean( "read" ) );
      assertNull( shadowOf( app ).getNextStartedActivity() );
   }
}
