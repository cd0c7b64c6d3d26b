/*
 * Robolectric tests launch the main activity with onboarding already marked done, then check
 * beacon monitoring and indoor location against configuration rows written into the installed
 * schedule database. setUp writes those rows through setConfig, which flushes GOConfigManager so
 * the managers read the new values. Rows must be in place before launch, because launching is what
 * starts monitoring and CoLocator. The beacon test takes the listener registered on the proximity
 * manager, which it reads by reflection. It feeds that listener synthetic iBeacon events and reads
 * the resulting alert titles from ShadowAlertDialog.
 */
package com.allevan.android.goevent.goframework.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;

import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;
import com.kontakt.sdk.android.ble.device.BeaconRegion;
import com.kontakt.sdk.android.ble.discovery.EventType;
import com.kontakt.sdk.android.ble.discovery.ibeacon.IBeaconDeviceEvent;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.kontakt.sdk.android.manager.KontaktProximityManager;

import net.crowdconnected.androidcolocator.CoLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import pt.optimus.optimusalive2011.R;

@RunWith( RobolectricTestRunner.class )
public class BeaconAndIndoorLocationTest {
   /**
    * CONFIG and event() both use this UUID, so an event with major 1 and minor 2 matches the
    * configured region.
    */
   private static final String UUID_MAIN = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
   /**
    * Declares one region, major 1 and minor 2, with an onEnter alert titled "Main Stage" and an
    * onExit alert titled "See you". The beacon test asserts on these titles, so any change here
    * must be made there as well.
    */
   private static final String CONFIG = "{\"regions\":[{\"id\":\"main\",\"uuid\":\"" + UUID_MAIN
       + "\",\"major\":1,\"minor\":2,\"triggers\":[{\"id\":\"hi\",\"mode\":\"onEnter\",\"type\":\"alert\","
       + "\"title\":\"Main Stage\",\"message\":\"Welcome!\",\"button\":\"OK\"},{\"id\":\"bye\",\"mode\":\"onExit\","
       + "\"type\":\"alert\",\"title\":\"See you\",\"message\":\"Bye!\",\"button\":\"OK\"}]}]}";

   private Application app;

   @Before
   public void setUp() {
      app = RuntimeEnvironment.getApplication();
      // With onboarding marked done, launch lands on the main screen, and the indoor-location test
      // expects CoLocator to start only after onboarding.
      app.getSharedPreferences( "goevent", Context.MODE_PRIVATE ).edit().putBoolean( "onboarding_nosalive-2016", true ).commit();
      // Location and Bluetooth permissions are granted up front, so monitoring can start without a
      // runtime permission prompt.
      shadowOf( app ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
          Manifest.permission.BLUETOOTH_ADMIN );
      shadowOf( app.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE, true );
      setConfig( "beacons_enabled", "true" );
      setConfig( "beacons_config", CONFIG );
      // Offsets -1 and 1 put the start yesterday and the end tomorrow, so today falls inside the
      // general period.
      setFestivalDays( "general", -1, 1 );
      // CoLocator.instance() is static, so any instance left running is destroyed here; the null
      // and non-null checks then reflect only the current test.
      if( CoLocator.instance() != null ) CoLocator.instance().destroy();
   }

   /** Sets an AppConfiguration value in the installed schedule database. */
   private void setConfig( String key, String value ) {
      ContentValues values = new ContentValues();
      values.put( "value", value );
      // This is an UPDATE keyed on config_key, so a key with no existing row changes nothing; no
      // row is inserted.
      GOSQLiteProvider.getInstance( app ).getDatabase().update( "AppConfiguration", values, "config_key=?", new String[]{key} );
      // Without this flush the manager could go on answering with values it read before the
      // update.
      GOConfigManager.from( app ).flush( app );
   }

   /** Puts today inside (or outside) a period: start and end in days from today. */
   private void setFestivalDays( String prefix, int start, int end ) {
      SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd", Locale.US );
      // 86,400,000 ms per day; the long literal keeps start * day in long arithmetic.
      long day = 24 * 3600 * 1000L;
      // For example, start = -1 stores yesterday's date as yyyy-MM-dd.
      setConfig( prefix + "_date_start", format.format( new Date( System.currentTimeMillis() + start * day ) ) );
      setConfig( prefix + "_date_end", format.format( new Date( System.currentTimeMillis() + end * day ) ) );
   }

   /** Starts the app from its launcher; the display makes the splash video's surface available. */
   private GOMainMobileActivity launch() {
      ActivityController<GOMainMobileActivity> controller = Robolectric.buildActivity( GOMainMobileActivity.class,
          app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() ) ).setup();
      TextureView texture = controller.get().findViewById( R.id.texture_view );
      // The surface-available callback is called by hand with a 320x480 size; the activity must
      // have installed the listener by the time setup() returns.
      texture.getSurfaceTextureListener().onSurfaceTextureAvailable( new SurfaceTexture( 0 ), 320, 480 );
      // Runs whatever the activity posted to the main looper in response to the surface.
      shadowOf( Looper.getMainLooper() ).idle();
      return controller.get();
   }

   /**
    * The event carries only a type and a region built from UUID_MAIN with major 1 and the given
    * minor. Minor 2 matches CONFIG; any other minor, such as 3, does not.
    */
   private static IBeaconDeviceEvent event( final EventType type, int minor ) {
      final IBeaconRegion region = new BeaconRegion.Builder().setProximity( UUID.fromString( UUID_MAIN ) ).setMajor( 1 )
          .setMinor( minor ).build();
      return new IBeaconDeviceEvent() {
         public EventType getEventType() {
            return type;
         }

         public IBeaconRegion getRegion() {
            return region;
         }
      };
   }

   private static String latestAlertTitle() {
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      // Returns null when no dialog has been shown since the last ShadowAlertDialog.reset().
      return dialog == null ? null : shadowOf( dialog ).getTitle().toString();
   }

   @Test
   public void beaconRegionsFireTheirTriggersOnceDuringTheFestival() {
      // Bluetooth is on, so launching starts monitoring without asking to enable it.
      shadowOf( BluetoothAdapter.getDefaultAdapter() ).setEnabled( true );
      launch();
      // Reads the private field by name, so renaming proximityManager in GOBeaconManager breaks
      // this test.
      KontaktProximityManager proximity = ReflectionHelpers.getField( GOBeaconManager.from( app ), "proximityManager" );
      assertNotNull( "monitoring starts from the main screen", proximity );
      // The test takes the first listener on the proximity manager to be the one GOBeaconManager
      // registered.
      ProximityManager.ProximityListener listener = proximity.getListeners().get( 0 );

      listener.onEvent( event( EventType.SPACE_ENTERED, 3 ) );
      assertNull( "an unknown region fires nothing", latestAlertTitle() );
      listener.onEvent( event( EventType.SPACE_ENTERED, 2 ) );
      assertEquals( "Main Stage", latestAlertTitle() );
      // After this reset, a null title on the next check means no new alert appeared.
      ShadowAlertDialog.reset();
      // onScanStop ends a scan cycle; the test expects the enter trigger not to repeat while the
      // stay continues.
      listener.onScanStop();
      assertNull( "the enter trigger fires once per stay", latestAlertTitle() );
      listener.onEvent( event( EventType.SPACE_ABANDONED, 2 ) );
      assertEquals( "See you", latestAlertTitle() );
      ShadowAlertDialog.reset();
      listener.onScanStop();
      assertNull( "the exit trigger fires once", latestAlertTitle() );

      // Offsets -5 and -3 move the whole period into the past, so the next scan cycle is expected
      // to disconnect the proximity manager.
      setFestivalDays( "general", -5, -3 );
      listener.onScanStop();
      assertFalse( "outside the period scanning stops", proximity.isConnected() );
   }

   @Test
   public void bluetoothOffAsksOnceToTurnItOn() {
      // With Bluetooth off, launching is expected to show a dialog asking the user to enable it.
      shadowOf( BluetoothAdapter.getDefaultAdapter() ).setEnabled( false );
      GOMainMobileActivity activity = launch();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      // Compares the first nine characters of the title, so a title shorter than nine characters
      // throws here instead of failing the assertion.
      assertEquals( "Bluetooth", latestAlertTitle().substring( 0, 9 ) );
      dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
      // Idling lets the click handler run before the started activity is read.
      shadowOf( Looper.getMainLooper() ).idle();
      Intent request = shadowOf( activity ).getNextStartedActivityForResult().intent;
      assertEquals( BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction() );

      shadowOf( BluetoothAdapter.getDefaultAdapter() ).setEnabled( true );
      // Bluetooth is switched on before the OK result is delivered, so the result handler finds
      // the adapter enabled and starts monitoring.
      shadowOf( activity ).receiveResult( request, GOMainMobileActivity.RESULT_OK, null );
      assertNotNull( "the result of the request starts monitoring",
          ReflectionHelpers.getField( GOBeaconManager.from( app ), "proximityManager" ) );

      ShadowAlertDialog.reset();
      shadowOf( BluetoothAdapter.getDefaultAdapter() ).setEnabled( false );
      // Monitoring is stopped and checked again with Bluetooth off, to show that the enable dialog
      // does not come back a second time.
      GOBeaconManager.from( app ).stopMonitoring();
      GOBeaconManager.from( app ).checkPermissionToStartMonitoring( activity );
      assertNull( "asked once only", latestAlertTitle() );
   }

   @Test
   public void indoorLocationRunsInsideItsDatesUnlessTheUserOptsOut() {
      // A non-empty app key, together with dates that include today, is what lets CoLocator start.
      setConfig( "crowdconnected_appkey", "festivalkey" );
      // Offsets 0 and 2 make today the first day of the indoor-location period.
      setFestivalDays( "crowdconnected", 0, 2 );
      launch();
      assertNotNull( "CoLocator starts after onboarding", CoLocator.instance() );
      String userId = app.getSharedPreferences( "goevent", Context.MODE_PRIVATE ).getString( "gc_user_id", null );
      assertEquals( userId, CoLocator.instance().getAlias( "gc_user_id" ) );

      // startStopIfNeeded reads this opt-out flag from the same "goevent" preferences each time it
      // runs.
      app.getSharedPreferences( "goevent", Context.MODE_PRIVATE ).edit().putBoolean( "colocatorDisable_nosalive-2016", true ).commit();
      GOColocatorManager.from( app ).startStopIfNeeded();
      assertNull( "the opt-out stops it", CoLocator.instance() );

      app.getSharedPreferences( "goevent", Context.MODE_PRIVATE ).edit().putBoolean( "colocatorDisable_nosalive-2016", false ).commit();
      GOColocatorManager.from( app ).startStopIfNeeded();
      assertNotNull( CoLocator.instance() );
      setFestivalDays( "crowdconnected", -4, -2 );
      // Flushing GOColocatorManager after moving the dates into the past is expected to stop
      // CoLocator.
      GOColocatorManager.from( app ).flush( app );
      assertNull( "leaving the dates stops it", CoLocator.instance() );

      setFestivalDays( "crowdconnected", 0, 2 );
      GOColocatorManager.from( app ).startStopIfNeeded();
      // onTerminate is called directly, because the runner does not end the application between
      // the steps of a test.
      app.onTerminate();
      assertNull( "onTerminate stops it", CoLocator.instance() );
   }
}
