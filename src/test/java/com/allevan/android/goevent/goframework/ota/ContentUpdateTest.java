/*
 * Robolectric tests publish an update version on UpdateEndpoints and launch the main activity,
 * whose resume starts GOUpdateService. The tests run that service by hand and then check the
 * stored versions, the database files, and the texts and pixels on screen. A version must be
 * published before launch or a resume, because the resume decides whether to start the update.
 * runUpdate runs the service's intent, idle lets loaders and the main looper settle, and screen
 * collects the visible texts. Tests share the "goevent" preferences; tearDown publishes version 81
 * again after each test.
 */
package com.allevan.android.goevent.goframework.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allevan.android.goevent.AppDriver;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.util.GOFileUtils;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import pt.optimus.optimusalive2011.R;
import server.StubServer;
import server.UpdateEndpoints;

/** Content updates as the main screen's resume starts them, against the stand-in data.example. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
@Config( qualifiers = "w360dp-h740dp" )
public class ContentUpdateTest {

   private final Application app = RuntimeEnvironment.getApplication();
   private ActivityController<GOMainMobileActivity> controller;

   @Before
   public void setUp() {
      // Onboarding is marked done so the launch shows the main screen.
      app.getSharedPreferences( "goevent", Context.MODE_PRIVATE ).edit().putBoolean( "onboarding_nosalive-2016", true ).commit();
      GOFavoriteManager.Editor favorites = GOFavoriteManager.from( app ).edit();
      // Artist row 4 is the one the renamed schedules retitle, so this favourite shows on screen
      // whether the old or the new title is in use.
      favorites.addBaseObject( "Mono Parade", 2, 4 );
      favorites.commit();
   }

   @After
   public void tearDown() {
      // Publishing 81 again means no newer version stays published for the next test.
      UpdateEndpoints.publish( 81, null );
   }

   /** A copy of the build's schedule database changed by the given statements, each followed by its value or null. */
   private File schedule( String name, String... sql ) throws Exception {
      File copy = new File( app.getCacheDir(), name + ".sqlite" );
      // REPLACE_EXISTING lets the same name be reused. The source path is relative to the working
      // directory.
      Files.copy( new File( "target/assets/schedule_0.sqlite" ).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING );
      SQLiteDatabase db = SQLiteDatabase.openDatabase( copy.getPath(), null, SQLiteDatabase.OPEN_READWRITE );
      // The arguments come in pairs of a statement and its single bind value, so an odd count
      // reads past the end of the array.
      for( int i = 0; i < sql.length; i += 2 ) {
         // A null value means the statement has no bind arguments, as with DROP TABLE.
         db.execSQL( sql[i], sql[i + 1] == null ? new Object[0] : new Object[]{sql[i + 1]} );
      }
      db.close();
      return copy;
   }

   /** Starts the app from its launcher, with the right menu (favourites) open. */
   private void launch() {
      controller = Robolectric.buildActivity( GOMainMobileActivity.class,
          app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() ) ).setup();
      TextureView texture = controller.get().findViewById( R.id.texture_view );
      texture.getSurfaceTextureListener().onSurfaceTextureAvailable( new SurfaceTexture( 0 ), 320, 480 );
      ((DrawerLayout) controller.get().findViewById( R.id.slidingmenumain )).openDrawer( GravityCompat.END, false );
      idle();
   }

   /** Lets the list loaders' threads and the main looper run. */
   private static void idle() {
      // Twenty rounds of idling the main looper and sleeping 20 ms give about 400 ms for
      // background loader threads to post their results.
      for( int i = 0; i < 20; i++ ) {
         shadowOf( Looper.getMainLooper() ).idle();
         try {
            Thread.sleep( 20 );
         } catch( InterruptedException e ) {
            throw new IllegalStateException( e );
         }
      }
   }

   /** Runs the update service if a resume started it. */
   private boolean runUpdate() {
      // Drains the queue of started services, discarding other intents, and returns false once the
      // queue is empty without an update intent.
      for( Intent intent; ( intent = shadowOf( app ).getNextStartedService() ) != null; ) {
         if( intent.getComponent().getClassName().equals( GOUpdateService.class.getName() ) ) {
            // handleIntent runs the service's work on the test thread, so the update has finished
            // when it returns.
            Robolectric.buildIntentService( GOUpdateService.class, intent ).create().handleIntent();
            idle();
            return true;
         }
      }
      return false;
   }

   /** The texts on screen; the screenshot goes to target/<name>.png. */
   private List<String> screen( String name ) throws Exception {
      AppDriver.screenshot( controller.get(), name );
      return texts( controller.get().getWindow().getDecorView(), new ArrayList<>() );
   }

   private static List<String> texts( View view, List<String> into ) {
      // Collects only shown TextViews, depth first in child order.
      if( view instanceof TextView && view.isShown() ) into.add( ((TextView) view).getText().toString() );
      for( int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++ ) {
         texts( ((ViewGroup) view).getChildAt( i ), into );
      }
      return into;
   }

   private int version( String kind ) {
      // Returns -1 when no version of this kind ("database" or "image") has been stored.
      return app.getSharedPreferences( "goevent", 0 ).getInt( "current_" + kind + "_version_nosalive-2016", -1 );
   }

   @Test
   public void aNewerScheduleIsDownloadedPutInPlaceAndShown() throws Exception {
      // Version 82 comes with no images folder and a schedule that retitles one artist, one venue
      // and one map.
      UpdateEndpoints.publish( 82, null, schedule( "renamed", "UPDATE Artists SET title = ? WHERE _id = 4", "Mono Parade Reunion",
          "UPDATE Venues SET title = ? WHERE _id = 1", "River Stage", "UPDATE Maps SET name = ? WHERE _id = 1", "Whole site" ) );
      launch();
      assertTrue( screen( "schedule-before" ).containsAll( Arrays.asList( "Festival site", "Mono Parade", "Main Stage" ) ) );

      assertTrue( runUpdate() );
      assertEquals( 82, version( "database" ) );
      // The new schedule is stored under its own versioned database file.
      assertTrue( app.getDatabasePath( "goevent_0_82.db" ).exists() );
      // The maps list (GOMapManager, flushed) and the favourites (the new database) behind the broadcast.
      List<String> after = screen( "schedule-after" );
      assertTrue( after.toString(), after.containsAll( Arrays.asList( "Whole site", "Mono Parade Reunion", "River Stage" ) ) );
   }

   @Test
   public void aScheduleUpdateLandsOnAPhoneInArabic() throws Exception {
      UpdateEndpoints.publish( 82, null );
      launch();
      Locale before = Locale.getDefault();
      // The update runs with an Arabic default locale; the finally block restores the previous
      // locale so later tests are unaffected.
      Locale.setDefault( new Locale( "ar" ) );
      try {
         assertTrue( runUpdate() );
      } finally {
         Locale.setDefault( before );
      }
      assertEquals( 82, version( "database" ) );
   }

   @Test
   public void anImagesArchiveThatFailsToDownloadIsNotMarkedDone() throws Exception {
      // Version 83's archive answers an error (no other test publishes 83).
      StubServer.register( "data.example", "/festival/2016/latest/data-v83.zip", request -> request.send( 500, "text/plain", "busy" ) );
      UpdateEndpoints.publish( 83, null );
      launch();
      assertTrue( runUpdate() );
      // A failed archive leaves the database at 83 but keeps the image version at 81, so the
      // images are fetched again later.
      assertEquals( 83, version( "database" ) );
      assertEquals( 81, version( "image" ) );
   }

   private static void png( File file, int color ) throws Exception {
      file.getParentFile().mkdirs();
      // Each image is a solid 320 by 80 colour, so its centre pixel shows which file was drawn.
      Bitmap bitmap = Bitmap.createBitmap( 320, 80, Bitmap.Config.ARGB_8888 );
      bitmap.eraseColor( color );
      try( FileOutputStream out = new FileOutputStream( file ) ) {
         bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
      }
   }

   @Test
   public void designImagesOfTheNewVersionReplaceTheShippedOnes() throws Exception {
      File data = new File( app.getCacheDir(), "data-v82" );
      // A green @2x image, a red @1x image of the same name and a text file test which files the
      // image install keeps.
      png( new File( data, "Design/rightmenu_sponsor_button_en@2x.png" ), Color.GREEN );
      png( new File( data, "Design/rightmenu_sponsor_button_en.png" ), Color.RED );
      Files.write( new File( data, "Design/readme.txt" ).toPath(), "not an image".getBytes() );
      UpdateEndpoints.publish( 82, data );
      launch();
      screen( "images-before" );

      assertTrue( runUpdate() );
      assertEquals( 82, version( "image" ) );
      // The @2x image is kept under the plain name; its @1x and what is no image are dropped.
      assertEquals( Arrays.asList( "rightmenu_sponsor_button_en.png" ),
          Arrays.asList( new File( GOFileUtils.getResourcesPath( app ), "Design" ).list() ) );
      screen( "images-after" );
      View sponsor = controller.get().findViewById( R.id.sponsor );
      // Drawing the sponsor view into a bitmap gives real pixels because of the NATIVE graphics
      // mode on the class.
      Bitmap shown = Bitmap.createBitmap( sponsor.getWidth(), sponsor.getHeight(), Bitmap.Config.ARGB_8888 );
      sponsor.draw( new Canvas( shown ) );
      assertEquals( Color.GREEN, shown.getPixel( shown.getWidth() / 2, shown.getHeight() / 2 ) );
   }

   @Test
   public void aScheduleWithoutConfigurationLeavesTheDataAndALaterResumeTriesAgain() throws Exception {
      // The schedule has no AppConfiguration table, so the update must be rejected and the old
      // database and titles kept.
      UpdateEndpoints.publish( 82, null, schedule( "broken", "UPDATE Artists SET title = ? WHERE _id = 4", "Mono Parade Reunion",
          "DROP TABLE AppConfiguration", null ) );
      launch();
      assertTrue( runUpdate() );
      assertEquals( 81, version( "database" ) );
      assertFalse( app.getDatabasePath( "goevent_0_82.db" ).exists() );
      assertTrue( screen( "broken-after" ).contains( "Mono Parade" ) );

      // The mended schedule is published under the same version 82.
      UpdateEndpoints.publish( 82, null, schedule( "mended", "UPDATE Artists SET title = ? WHERE _id = 4", "Mono Parade Reunion" ) );
      controller.pause().resume();
      // A resume within an hour of the failed try does not start the update service.
      assertFalse( "within the hour", runUpdate() );
      // Advancing the shadow clock by one hour lets the next resume start the update again.
      ShadowSystemClock.advanceBy( Duration.ofHours( 1 ) );
      controller.pause().resume();
      assertTrue( runUpdate() );
      assertEquals( 82, version( "database" ) );
      assertTrue( screen( "broken-retried" ).contains( "Mono Parade Reunion" ) );
   }
}
