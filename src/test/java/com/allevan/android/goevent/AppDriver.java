/*
 * Drives the real main activity under Robolectric along the paths a user takes. launch comes
 * first; the other helpers act on the activity or views it returns. Each helper advances the main
 * looper after acting, so posted work and fragment transactions run before the test looks. idleFor
 * moves the looper's clock, not the wall clock.
 */
package com.allevan.android.goevent;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import pt.optimus.optimusalive2011.R;

/** Drives the app as a user would: starts it from the launcher, opens menu entries, waits. */
public final class AppDriver {

   private AppDriver() {
   }

   /** The app from its launcher intent, past the splash screen, for a user who saw the onboarding. */
   public static GOMainMobileActivity launch() {
      // The display draws its frames, so view animations run (the tests turn it off after).
      ShadowView.setUseRealDrawTraversals( true );
      Application app = RuntimeEnvironment.getApplication();
      // Marks the onboarding as seen in the "goevent" preferences before the activity starts.
      // commit writes at once, so the start reads it.
      app.getSharedPreferences( "goevent", 0 ).edit().putBoolean( GOUtils.getOnboardingKey(), true ).commit();
      Intent launcher = app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() );
      // setup takes the activity through creation, start and resume to a visible window.
      GOMainMobileActivity activity = Robolectric.buildActivity( GOMainMobileActivity.class, launcher ).setup().get();
      // The splash video plays once the display gives its view a surface.
      TextureView video = (TextureView) activity.findViewById( R.id.texture_view );
      // Calls the listener directly with a 320 by 470 surface, since no display creates one here.
      video.getSurfaceTextureListener().onSurfaceTextureAvailable( new SurfaceTexture( 0 ), 320, 470 );
      // Moves the looper clock 2 seconds ahead, running everything that falls due in that span.
      shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 2 ) );
      return activity;
   }

   /** Taps the left menu's entry with that title. */
   public static void openLeftMenu( Activity activity, String title ) {
      ListView list = (ListView) activity.findViewById( R.id.left_menu_list );
      for( int i = 0; i < list.getCount(); i++ ) {
         // The items are the menu's title strings, so equals compares against what the row shows.
         if( title.equals( list.getItemAtPosition( i ) ) ) {
            list.performItemClick( null, i, i );
            // Lets the screen change set off by the click run before returning.
            shadowOf( Looper.getMainLooper() ).idle();
            return;
         }
      }
      throw new AssertionError( "no left menu entry " + title );
   }

   /** Lets time pass until the condition holds (work off the main thread may take a while). */
   public static void waitFor( BooleanSupplier condition ) throws InterruptedException {
      // At most 300 rounds: 15 seconds of looper time and about 6 seconds of real sleep, which
      // leaves other threads time to finish.
      for( int i = 0; i < 300 && !condition.getAsBoolean(); i++ ) {
         shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 50 ) );
         Thread.sleep( 20 );
      }
      assertTrue( condition.getAsBoolean() );
   }

   /** Runs the next start of that service the app asked for, as the system would. */
   public static void runStartedService( Class<? extends IntentService> type ) {
      Intent intent;
      do {
         // Takes started services in order and drops those of other types. assertNotNull fails
         // once the queue runs out without a match.
         intent = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService();
         assertNotNull( intent );
      } while( !type.getName().equals( intent.getComponent().getClassName() ) );
      // Runs onHandleIntent on the test thread.
      Robolectric.buildIntentService( type, intent ).create().handleIntent();
      shadowOf( Looper.getMainLooper() ).idle();
   }

   /** Pulls the view down with a finger, as for a refresh, and lets it settle. */
   public static void pull( View view ) throws Exception {
      long t = SystemClock.uptimeMillis();
      float x = view.getWidth() / 2f;
      view.dispatchTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_DOWN, x, 10, 0 ) );
      // Moves from y 10 to 400 in 30-pixel steps (14 moves), each stamped y ms after the down.
      for( int y = 10; y <= 400; y += 30 ) {
         view.dispatchTouchEvent( MotionEvent.obtain( t, t + y, MotionEvent.ACTION_MOVE, x, y, 0 ) );
      }
      view.dispatchTouchEvent( MotionEvent.obtain( t, t + 500, MotionEvent.ACTION_UP, x, 400, 0 ) );
      shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
   }

   /** The texts a user sees in the view, in order. */
   public static List<String> texts( View view ) {
      List<String> texts = new ArrayList<>();
      // Invisible or gone views are left out together with their children.
      if( view.getVisibility() != View.VISIBLE ) return texts;
      if( view instanceof TextView && ( (TextView) view ).length() > 0 ) texts.add( ( (TextView) view ).getText().toString() );
      // Children come depth first, in child order, after the view's own text.
      for( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup) view ).getChildCount(); i++ ) {
         texts.addAll( texts( ( (ViewGroup) view ).getChildAt( i ) ) );
      }
      return texts;
   }

   /** Draws the screen into target/<name>.png, to look at. */
   public static void screenshot( Activity activity, String name ) throws Exception {
      screenshot( activity.getWindow().getDecorView(), name );
   }

   /** Draws the view into target/<name>.png. */
   public static void screenshot( View root, String name ) throws Exception {
      // Uses the laid-out size. An unmeasured view has width or height 0, which createBitmap
      // rejects.
      Bitmap bitmap = Bitmap.createBitmap( root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888 );
      root.draw( new Canvas( bitmap ) );
      // The target directory must already exist; an existing file of that name is overwritten.
      try( FileOutputStream out = new FileOutputStream( new File( "target", name + ".png" ) ) ) {
         bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
      }
   }
}
