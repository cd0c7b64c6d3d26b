/*
 * Robolectric tests of the application's start-up handling of an existing install. Nested
 * application subclasses, chosen per test with @Config, seed an install before super.onCreate
 * runs. OldInstall leaves old database files; Upgrade and Restart leave stored preferences, a
 * resource folder, a schedule database copy and a reminder, recorded under version 80 or 81. The
 * tests then check what start-up deleted, kept or created against the version 81 it stores,
 * reading private fields by reflection where needed. The last test checks that flushManagers makes
 * every manager read changed data.
 */
package com.allevan.android.goevent.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.allevan.android.goevent.TestGoeventApplication;
import com.allevan.android.goevent.TestSupport;
import com.allevan.android.goevent.goframework.audio.GOAudioService;
import com.allevan.android.goevent.goframework.manager.GOAlertManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GONotificationManager;
import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class GoeventApplicationTest {

   /**
    * Names of the databases that an install without a stored version made; OldInstall creates
    * them, and the first test checks that none still holds its marker table.
    */
   private static final String[] OLD_DATABASES = {"gofeed.db", "gomultimedia.db", "gouserdata.db"};

   /** An install of a version that stored no version number, with the databases it made. */
   public static class OldInstall extends TestGoeventApplication {
      @Override
      public void onCreate() {
         // Each database gets a marker table named old before super.onCreate, so start-up finds
         // them as an earlier install left them.
         for( String name : OLD_DATABASES ) {
            SQLiteDatabase db = openOrCreateDatabase( name, 0, null );
            db.execSQL( "CREATE TABLE old (x)" );
            db.close();
         }
         super.onCreate();
      }
   }

   /** Version 80 with downloaded resources, its own schedule copy, pub, map and push state and a reminder. */
   public static class Upgrade extends TestGoeventApplication {
      /**
       * The version stored before start-up. Restart overrides it with 81, the value start-up is
       * expected to store, so the same seeding serves both the upgrade test and the plain restart
       * test.
       */
      int version() {
         return 80;
      }

      @Override
      public void onCreate() {
         try {
            TestSupport.resetSingletons(); // before GOAlertManager.from below
         } catch( Exception e ) {
            throw new IllegalStateException( e );
         }
         // Seeds the stored version, a user id, image version 90, database version 81, a pub value
         // and a map version; commit writes synchronously, so start-up reads them.
         getSharedPreferences( "goevent", 0 ).edit().putInt( "application_version_nosalive-2016", version() )
             .putString( "gc_user_id", "user-1" ).putInt( "current_image_version_nosalive-2016", 90 )
             .putInt( "current_database_version_nosalive-2016", 81 ).putString( "pubs_nosalive-2016", "3" )
             .putInt( "map_version_key_nosalive-2016", 4 ).commit();
         // A push registration flag and one favourite artist, 6, are also stored before start-up.
         getSharedPreferences( "gcm_nosalive-2016", 0 ).edit().putBoolean( "registered_0", true ).commit();
         getSharedPreferences( "favorites_nosalive-2016", 0 ).edit()
             .putStringSet( "artist", Collections.singleton( "6" ) ).commit();
         // A Design folder under the resources path stands for downloaded resources: the upgrade
         // test expects it removed, the restart test expects it kept.
         new File( GOFileUtils.getResourcesPath( this ), "Design" ).mkdirs();
         // A schedule database copy whose Texts row 1 reads Old festival, so a check on text 1 can
         // tell this copy from the app's own.
         SQLiteDatabase db = openOrCreateDatabase( "goevent_0_81.db", 0, null );
         db.execSQL( "CREATE TABLE Texts (text_id INTEGER, quantity TEXT, value TEXT)" );
         db.execSQL( "INSERT INTO Texts VALUES (1, '', 'Old festival')" );
         db.close();
         // Sara Veloso's show, as a reminder set before the upgrade.
         GOAlertManager.from( this ).add( System.currentTimeMillis() + 3600000, 2, 2 );
         // The reminder is set one hour (3600000 ms) ahead, so it is still in the future and only
         // start-up can remove it. super.onCreate runs last, so it sees all of the state seeded
         // above.
         super.onCreate();
      }
   }

   /** The same install started again at the version it stored. */
   public static class Restart extends Upgrade {
      @Override
      int version() {
         return 81;
      }
   }

   private final Application app = RuntimeEnvironment.getApplication();

   private SharedPreferences prefs( String name ) {
      return app.getSharedPreferences( name, Context.MODE_PRIVATE );
   }

   private int alarms() {
      // Counts the alarms that the shadow AlarmManager holds.
      return shadowOf( (AlarmManager) app.getSystemService( Context.ALARM_SERVICE ) ).getScheduledAlarms().size();
   }

   @Test
   @Config( application = OldInstall.class )
   public void firstStartDeletesOldDatabasesAndSetsUpEverything() throws Exception {
      // Gone, or made anew by their provider.
      for( String name : OLD_DATABASES ) {
         File file = app.getDatabasePath( name );
         // Either the file is gone or start-up recreated a database under the same name; in both
         // cases the table old must not exist.
         if( file.exists() ) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase( file.getPath(), null, SQLiteDatabase.OPEN_READONLY );
            assertEquals( name, 0, DatabaseUtils.queryNumEntries( db, "sqlite_master", "name = 'old'" ) );
            db.close();
         }
      }
      assertEquals( 81, prefs( "goevent" ).getInt( "application_version_nosalive-2016", -1 ) );
      // The user id was never stored, so start-up generated one; only its length, 36, is checked.
      assertEquals( 36, prefs( "goevent" ).getString( "gc_user_id", "" ).length() );
      assertTrue( app.getDatabasePath( "goevent_0_81.db" ).exists() );

      // managers is private in GoeventApplication, so reflection reads the list. Counting distinct
      // classes ignores duplicates; 22 kinds are expected.
      Field managers = GoeventApplication.class.getDeclaredField( "managers" );
      managers.setAccessible( true );
      HashSet<Class<?>> kinds = new HashSet<>();
      for( Object manager : (List<?>) managers.get( app ) ) {
         kinds.add( manager.getClass() );
      }
      assertEquals( 22, kinds.size() );

      // The playback service is bound (and nothing else started: GCM declines without Google services).
      assertEquals( 1, shadowOf( app ).getBoundServiceConnections().size() );
      // The audio service is the only started service: the second call returns null because the
      // queue is already drained.
      assertEquals( GOAudioService.class.getName(), shadowOf( app ).getNextStartedService().getComponent().getClassName() );
      assertEquals( null, shadowOf( app ).getNextStartedService() );
      // This log line shows that the push registration path ran and then stopped.
      assertTrue( ShadowLog.getLogsForTag( "GoeventApplication" ).stream()
          .anyMatch( l -> l.msg.equals( "Your device does not support GCM." ) ) );

      // Application keeps its lifecycle callbacks in a private list; reading it shows that
      // start-up registered the notification manager's singleton.
      Field callbacks = Application.class.getDeclaredField( "mActivityLifecycleCallbacks" );
      callbacks.setAccessible( true );
      assertTrue( ((List<?>) callbacks.get( app )).contains( GONotificationManager.from( app ) ) );
   }

   @Test
   @Config( application = Upgrade.class )
   public void upgradeClearsDownloadsScheduleCopyAndReminders() {
      // After the upgrade from 80, the Design folder is gone and the resources path is empty. Text
      // 1 no longer reads the seeded Old festival.
      assertEquals( 0, new File( GOFileUtils.getResourcesPath( app ) ).list().length );
      assertEquals( "Festival 2016", GOTextManager.from( app ).getString( 1 ) );
      SharedPreferences goevent = prefs( "goevent" );
      // The image version now reads 81 instead of the seeded 90. The pub and map keys and all push
      // state are removed and the seeded reminder is cancelled, while the stored version moves to
      // 81 and the user id stays.
      assertEquals( 81, goevent.getInt( "current_image_version_nosalive-2016", -1 ) );
      assertFalse( goevent.contains( "pubs_nosalive-2016" ) || goevent.contains( "map_version_key_nosalive-2016" ) );
      assertTrue( prefs( "gcm_nosalive-2016" ).getAll().isEmpty() );
      assertEquals( 0, alarms() );
      assertEquals( 81, goevent.getInt( "application_version_nosalive-2016", -1 ) );
      assertEquals( "user-1", goevent.getString( "gc_user_id", "" ) );
   }

   @Test
   @Config( application = Restart.class )
   public void restartAtTheSameVersionKeepsEverything() {
      // With the same seeding at version 81, the Design folder, the seeded text, image version 90,
      // the push flag and the reminder all survive.
      assertEquals( 1, new File( GOFileUtils.getResourcesPath( app ) ).list().length );
      assertEquals( "Old festival", GOTextManager.from( app ).getString( 1 ) );
      assertEquals( 90, prefs( "goevent" ).getInt( "current_image_version_nosalive-2016", -1 ) );
      assertTrue( prefs( "gcm_nosalive-2016" ).getBoolean( "registered_0", false ) );
      assertEquals( 1, alarms() );
   }

   @Test
   public void flushManagersReloadsEveryManager() throws Exception {
      // Changes go straight into the app's database, so the managers see them only after
      // flushManagers.
      SQLiteDatabase db = GOSQLiteProvider.getInstance( app ).getDatabase();
      // What a schedule and images update leaves: new rows, a downloaded design image, favourites
      // synced from the account server.
      db.execSQL( "UPDATE Texts SET value = 'Festival 2017' WHERE text_id = 1" );
      db.execSQL( "UPDATE AppConfiguration SET value = 'full_listing' WHERE config_key = 'schedule_mode'" );
      db.execSQL( "UPDATE Tags SET title = 'Hard rock' WHERE _id = 1" );
      db.execSQL( "UPDATE Maps SET name = 'Whole site' WHERE _id = 1" );
      // The design image is asked for before it exists, so the later check shows that the flush
      // made the image manager look again.
      assertEquals( null, GOImageManager.from( app ).getDesignDrawable( "new_image" ) );
      File design = new File( GOFileUtils.getResourcesPath( app ), "Design" );
      design.mkdirs();
      try( java.io.FileOutputStream out = new java.io.FileOutputStream( new File( design, "new_image.png" ) ) ) {
         // A 3 x 5 PNG; its intrinsic width of 3 is what the final check reads back.
         android.graphics.Bitmap.createBitmap( 3, 5, android.graphics.Bitmap.Config.ARGB_8888 )
             .compress( android.graphics.Bitmap.CompressFormat.PNG, 100, out );
      }
      // Replaces the favourite artist set with artist 4, directly in preferences.
      prefs( "favorites_nosalive-2016" ).edit().putStringSet( "artist", Collections.singleton( "4" ) ).commit();

      ((GoeventApplication) app).flushManagers();

      // Each manager now answers from the changed data: text, schedule mode, tag title, map name,
      // design image and favourites.
      assertEquals( "Festival 2017", GOTextManager.from( app ).getString( 1 ) );
      assertEquals( GOConfigManager.ScheduleMode.FULL_LISTING, GOConfigManager.from( app ).getScheduleMode() );
      assertEquals( "Hard rock", GOTagManager.from( app ).getTag( 2, 1 ).title );
      assertEquals( "Whole site", GOMapManager.from( app ).getMaps().get( 1 ).getName() );
      assertEquals( 3, GOImageManager.from( app ).getDesignDrawable( "new_image" ).getIntrinsicWidth() );
      assertEquals( Collections.singleton( "4" ), GOFavoriteManager.from( app ).getArtists() );
   }
}

