/*
 * Runs one test through helpers of GOMainMobileActivityTest and AppDriver. The first activity is
 * shot, passed to surfaceAvailable and idle(500), shot again, and its skip button is clicked. The
 * activity that click started, read back from the Robolectric shadow, goes through frames, is
 * shot, has its visible texts printed, and has both menubar menus opened in turn. Each step works
 * on the state the one before it left, so their order matters.
 */
package com.allevan.android.goevent.root.mobile;

import com.allevan.android.goevent.AppDriver;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


import pt.optimus.optimusalive2011.R;

/**
 * Starts the app from its launcher intent with the stand-in server, skips the first start's
 * onboarding as a user would, and reaches the main screen: saves a screenshot of each screen it
 * passes under target/ and prints the main screen's texts. Run: mvn -q test -Dtest=StartApp
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
@Config( qualifiers = "w360dp-h640dp-xhdpi" )
public class StartApp {

   /**
    * The printed path is built here from the name; AppDriver does not return it.
    */
   static void screenshot( Activity activity, String name ) throws Exception {
      AppDriver.screenshot( activity, name );
      System.out.println( "saved target/" + name + ".png" );
   }

   /**
    * Depth-first walk in child index order. Children of a hidden group are still visited, but they
    * fail isShown themselves, because isShown also checks ancestors; so only texts that are on
    * screen and not empty get printed.
    */
   static void printTexts( View view ) {
      if( view.isShown() && view instanceof TextView && ( (TextView) view ).getText().length() > 0 ) {
         System.out.println( "  " + ( (TextView) view ).getText() );
      }
      if( view instanceof ViewGroup ) {
         for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ ) printTexts( ( (ViewGroup) view ).getChildAt( i ) );
      }
   }

   @Test
   public void start() throws Exception {
      GOMainMobileActivity first = GOMainMobileActivityTest.start( GOMainMobileActivity.class, GOMainMobileActivityTest.launcher() );
      screenshot( first, "start-splash" );
      GOMainMobileActivityTest.surfaceAvailable( first );
      GOMainMobileActivityTest.idle( 500 );
      screenshot( first, "start-onboarding" );
      // Under Robolectric the click only records the intent the button starts; the next step takes
      // it from the shadow and starts that activity itself.
      first.findViewById( R.id.go_onboarding_skip_button ).performClick();

      GOMainMobileActivity main = GOMainMobileActivityTest.start( GOMainMobileActivity.class, shadowOf( first ).getNextStartedActivity() );
      GOMainMobileActivityTest.frames( main );
      screenshot( main, "start-main" );
      System.out.println( "Main screen:" );
      printTexts( main.getWindow().getDecorView() );

      GOMainMobileActivityTest.openMenu( main, R.id.menubar_left_menu );
      screenshot( main, "start-left-menu" );
      GOMainMobileActivityTest.openMenu( main, R.id.menubar_right_menu );
      screenshot( main, "start-right-menu" );
   }
}
