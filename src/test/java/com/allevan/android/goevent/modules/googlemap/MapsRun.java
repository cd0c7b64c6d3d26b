package com.allevan.android.goevent.modules.googlemap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;

import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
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
      RuntimeEnvironment.getApplication().getSharedPreferences( "goevent", 0 ).edit()
          .putBoolean( GOUtils.getOnboardingKey(), true ).commit();
      Intent launcher = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER )
          .setClassName( "pt.optimus.optimusalive2011", GOMainMobileActivity.class.getName() );
      GOMainMobileActivity activity = Robolectric.buildActivity( GOMainMobileActivity.class, launcher ).setup().get();
      TextureView splash = activity.findViewById( R.id.texture_view );
      splash.getSurfaceTextureListener().onSurfaceTextureAvailable( new SurfaceTexture( 0 ), 1, 1 );
      idle();
      return activity;
   }

   /** Opens the left menu's entry at that position. */
   static void leftMenu( Activity activity, int position ) {
      activity.findViewById( R.id.menubar_left_menu ).performClick();
      idle();
      ListView menu = activity.findViewById( R.id.left_menu_list );
      shadowOf( menu ).performItemClick( position );
      idle();
   }

   /** Runs the main looper a while, letting other threads work. */
   static void idle() {
      for( int i = 0; i < 10; i++ ) step();
   }

   /** Runs the main looper until the condition holds (ten seconds at most). */
   static void until( BooleanSupplier condition ) {
      for( int i = 0; i < 500 && !condition.getAsBoolean(); i++ ) step();
      assertTrue( "timed out", condition.getAsBoolean() );
   }

   private static void step() {
      shadowOf( Looper.getMainLooper() ).idleFor( java.time.Duration.ofMillis( 20 ) );
      try {
         Thread.sleep( 20 );
      } catch( InterruptedException e ) {
         throw new IllegalStateException( e );
      }
   }

   /** Runs, as the system would, the services of that class the app started; drops the others. Returns how many ran. */
   static int runServices( Class<? extends Service> type ) {
      int count = 0;
      Intent intent;
      while( ( intent = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() ) != null ) {
         if( type.getName().equals( intent.getComponent().getClassName() ) ) {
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

   static void shot( Activity activity, String name ) throws Exception {
      View view = activity.getWindow().getDecorView();
      Bitmap bitmap = Bitmap.createBitmap( view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888 );
      view.draw( new Canvas( bitmap ) );
      try( FileOutputStream out = new FileOutputStream( "target/" + name + ".png" ) ) {
         bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
      }
   }
}
