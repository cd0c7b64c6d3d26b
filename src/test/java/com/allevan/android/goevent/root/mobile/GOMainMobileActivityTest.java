/*
 * Drives the app under Robolectric from its launcher intent through the splash video, onboarding,
 * both side menus, Facebook login and logout, the settings screen and Up navigation. Static
 * helpers build the launcher intent, start activities fully set up and advance the paused main
 * looper by given amounts of time. Each test chains them: start, hand the splash its surface, idle
 * past the video, then click views and check the content-frame fragment, started intents, toasts,
 * dialogs and shared preferences. Onboarding completion, the stored account and the Facebook
 * session live in the application, so a later start in the same test sees what an earlier one
 * wrote.
 */
package com.allevan.android.goevent.root.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.derivation.onboarding.GOOnboardingFragment;
import com.allevan.android.goevent.gcframework.GCIntent;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.GOOneFragmentActivity;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.manager.GOAlertManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.settings.SettingsListActivity;
import com.allevan.android.goevent.root.GOHomeActivity;
import com.facebook.AccessToken;
import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import pt.optimus.optimusalive2011.R;

/** The app from its launcher intent: start, onboarding, menus, Facebook login, settings, Up. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
@Config( qualifiers = "w360dp-h640dp-xhdpi" )
public class GOMainMobileActivityTest {

   /**
    * Uses an explicit class name, so Robolectric resolves the activity without a real launcher,
    * while still carrying the MAIN/LAUNCHER pair that a home-screen tap sends.
    */
   static Intent launcher() {
      return new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER )
          .setClassName( RuntimeEnvironment.getApplication(), GOMainMobileActivity.class.getName() );
   }

   static <T extends Activity> T start( Class<T> type, Intent intent ) {
      // setup() runs create, start, post-create, resume and makes the window visible, so views are
      // attached and laid out; isShown and the bitmap size in frames depend on that.
      T activity = Robolectric.buildActivity( type, intent ).setup().get();
      // The 100 ms lets runnables posted from onCreate and onResume run before the caller checks
      // anything.
      idle( 100 );
      return activity;
   }

   static void idle( long ms ) {
      // Advances the paused looper's clock by ms and runs every task due in that span, so delayed
      // timers fire without waiting in real time.
      ShadowLooper.idleMainLooper( ms, TimeUnit.MILLISECONDS );
   }

   /** Runs the main loop until the condition holds (background work such as HTTP included). */
   static void await( BooleanSupplier condition ) throws InterruptedException {
      // At most 200 rounds of 50 ms looper time plus 50 ms real sleep, about 10 s of wall time;
      // the real sleep lets background threads such as HTTP calls finish and post their results
      // back.
      for( int i = 0; i < 200 && !condition.getAsBoolean(); i++ ) {
         idle( 50 );
         Thread.sleep( 50 );
      }
      // Re-checking after the loop makes a timeout fail the test instead of letting it go on with
      // the condition unmet.
      assertTrue( condition.getAsBoolean() );
   }

   /** The display's part: the splash's texture gets its surface. */
   static void surfaceAvailable( Activity activity ) {
      TextureView texture = activity.findViewById( R.id.texture_view );
      // No display hands out a surface here, so the listener is called directly. 720 × 1280 px
      // matches the configured w360dp-h640dp at xhdpi (360 × 2, 640 × 2).
      texture.getSurfaceTextureListener().onSurfaceTextureAvailable( new SurfaceTexture( 0 ), 720, 1280 );
   }

   static GOMainMobileActivity startOnboarded() {
      // Marks onboarding as done before the start, so the content frame opens on the normal screen
      // and not on GOOnboardingFragment.
      GOOnboardingFragment.completeOnboarding( RuntimeEnvironment.getApplication() );
      GOMainMobileActivity activity = start( GOMainMobileActivity.class, launcher() );
      surfaceAvailable( activity );
      idle( 100 );
      return activity;
   }

   static void openMenu( Activity activity, int button ) {
      activity.findViewById( button ).performClick();
      // Drawers animate only as frames are drawn, so the click alone would leave the menu
      // mid-slide.
      frames( activity );
   }

   /** The display's part: frames are drawn, and the drawers slide as they are. */
   static void frames( Activity activity ) {
      View decor = activity.getWindow().getDecorView();
      // createBitmap throws on a zero width or height, so this needs the decor laid out, which the
      // setup() in start provides.
      android.graphics.Canvas canvas = new android.graphics.Canvas(
          android.graphics.Bitmap.createBitmap( decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888 ) );
      // 30 rounds of 20 ms give 600 ms of looper time. Each round also draws the whole window,
      // which steps the draw-driven animations.
      for( int i = 0; i < 30; i++ ) {
         idle( 20 );
         decor.draw( canvas );
      }
   }

   static boolean shown( Activity activity, int id ) {
      // isShown is true only if the view and all its ancestors are visible and attached. The id
      // must exist in the current layout or this throws, which is why the restarted activity's
      // splash is checked with assertNull instead.
      return activity.findViewById( id ).isShown();
   }

   static Object content( Activity activity ) {
      // Uses the framework FragmentManager, not the support one, and returns null when the frame
      // holds no fragment.
      return activity.getFragmentManager().findFragmentById( R.id.content_frame );
   }

   @Test
   public void startPlaysTheVideoOnTheSplashThenShowsTheMainView() {
      // Every media source reports a 3000 ms duration and no preparation delay. Trace: start idles
      // 100 ms, then 1000 ms after the surface the video still plays; 2500 ms more makes 3500 ms,
      // past 3000, so completion hides the splash.
      ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 3000, 0 ) );
      GOMainMobileActivity activity = start( GOMainMobileActivity.class, launcher() );
      assertTrue( shown( activity, R.id.splash_screen ) );
      assertFalse( shown( activity, R.id.slidingmenumain ) );

      surfaceAvailable( activity );
      idle( 1000 );
      assertTrue( shown( activity, R.id.texture_view ) );
      assertFalse( shown( activity, R.id.slidingmenumain ) );

      idle( 2500 );
      assertFalse( shown( activity, R.id.splash_screen ) );
      assertTrue( shown( activity, R.id.slidingmenumain ) );
      assertTrue( content( activity ) instanceof GOOnboardingFragment );
   }

   @Test
   public void aVideoThatCannotPlayStillLeavesTheSplash() {
      // No media info for the video: the player fails on it, as on a device that can't play it.
      GOMainMobileActivity activity = start( GOMainMobileActivity.class, launcher() );
      surfaceAvailable( activity );
      // Only 100 ms of looper time passes, so the failure path leaves the splash without waiting
      // for any long timer.
      idle( 100 );
      assertFalse( shown( activity, R.id.splash_screen ) );
      assertTrue( shown( activity, R.id.slidingmenumain ) );
   }

   @Test
   public void onboardingSkipRestartsTheMainActivityAndLaterStartsGoStraightToIt() {
      GOMainMobileActivity first = start( GOMainMobileActivity.class, launcher() );
      surfaceAvailable( first );
      idle( 100 );
      assertTrue( content( first ) instanceof GOOnboardingFragment );
      assertTrue( shown( first, R.id.go_onboarding_cta_button ) );

      // Skipping finishes this instance and starts a new one. The restart intent's layout has no
      // splash at all, and its content frame opens on MapsListFragment.
      first.findViewById( R.id.go_onboarding_skip_button ).performClick();
      assertTrue( first.isFinishing() );
      Intent restart = shadowOf( first ).getNextStartedActivity();
      GOMainMobileActivity main = start( GOMainMobileActivity.class, restart );
      assertNull( main.findViewById( R.id.splash_screen ) );
      assertTrue( shown( main, R.id.slidingmenumain ) );
      assertTrue( main.getActionBar().isShowing() );
      assertTrue( content( main ) instanceof com.allevan.android.goevent.modules.base.maplist.MapsListFragment );

      // A third start in the same test sees the completion that the skip stored, so onboarding
      // does not show again.
      GOMainMobileActivity later = start( GOMainMobileActivity.class, launcher() );
      surfaceAvailable( later );
      idle( 100 );
      assertFalse( content( later ) instanceof GOOnboardingFragment );
      assertTrue( shown( later, R.id.slidingmenumain ) );
   }

   @Test
   public void leftMenuOpensEachEntryOfItsConfigurationInTheContentFrame() {
      GOMainMobileActivity activity = startOnboarded();
      openMenu( activity, R.id.menubar_left_menu );
      ListView list = activity.findViewById( R.id.left_menu_list );
      // Eight entries, three of them the same fragment class; they differ only in their arguments,
      // which is why entry 2 is checked again below.
      String[] screens = {"MapsListFragment", "AudioPlayerFullFragment", "AudioPlayerFullFragment",
          "AudioPlayerFullFragment", "VideosListFragment", "YoutubeVideoListFragment", "QRCodeFragment",
          "MusicRecommenderWelcomeFragment"};
      assertEquals( screens.length, list.getCount() );
      assertEquals( "Maps", list.getItemAtPosition( 0 ) );
      for( int i = 0; i < screens.length; i++ ) {
         // performItemClick with a null view and id = position calls the list's item click
         // listener. The 1000 ms lets the fragment transaction commit.
         list.performItemClick( null, i, i );
         idle( 1000 );
         assertEquals( screens[i], content( activity ).getClass().getSimpleName() );
      }
      // Clicking entry 2 again after the last entry proves the arguments belong to entry 2 and are
      // not left over from the previous screen.
      list.performItemClick( null, 2, 2 );
      frames( activity );
      Bundle args = ( (android.app.Fragment) content( activity ) ).getArguments();
      assertEquals( "https://soundcloud.com/festival2016/sets/line-up", args.getString( "com.allevan.android.goevent.args.AUDIO_URL" ) );
      assertEquals( GOAudioConstants.AudioType.AudioTypeSoundcloud, args.getSerializable( "com.allevan.android.goevent.args.AUDIO_TYPE" ) );
      // Choosing an entry also closes the left drawer.
      assertFalse( activity.findViewById( R.id.left_menu_frame ).isShown() );
   }

   @Test
   public void rightMenuShowsTheUserZoneSponsorSettingsAndTabs() {
      GOMainMobileActivity activity = startOnboarded();
      // The tab views are looked up by ids defined as constants on the pager adapter, not in R.id.
      View favourites = activity.findViewById( RightMenuFragment.RightMenuPagerAdapter.FAVORITES_TAB );
      View notifications = activity.findViewById( RightMenuFragment.RightMenuPagerAdapter.NOTIFICATIONS_TAB );
      ViewPager pager = activity.findViewById( R.id.pager );
      // Moving to page 1 before opening sets up the check that opening the menu resets the pager
      // to page 0.
      notifications.performClick();
      assertEquals( 1, pager.getCurrentItem() );

      // Opening calls onOpen, which shows the favourites tab first.
      openMenu( activity, R.id.menubar_right_menu );
      assertEquals( 0, pager.getCurrentItem() );
      assertTrue( favourites.isSelected() && !notifications.isSelected() );
      assertTrue( shown( activity, R.id.facebook_login_button ) );
      // With no session, the login button shows and the user info stays hidden.
      assertFalse( shown( activity, R.id.userinfo_texts_layout ) );

      notifications.performClick();
      assertEquals( 1, pager.getCurrentItem() );
      assertTrue( notifications.isSelected() && !favourites.isSelected() );

      activity.findViewById( R.id.sponsor ).performClick();
      // The sponsor view starts an intent whose data is a fixed URL.
      assertEquals( "https://data.example/festival/2016/sponsor/", shadowOf( activity ).getNextStartedActivity().getDataString() );
      activity.findViewById( R.id.settings ).performClick();
      Intent settings = shadowOf( activity ).getNextStartedActivity();
      // Settings is started explicitly by component, so it is checked by class name.
      assertEquals( SettingsListActivity.class.getName(), settings.getComponent().getClassName() );
   }

   @Test
   public void aNestedIntentOfAnotherAppOpensNoneOfTheAppsOtherScreens() {
      GOOnboardingFragment.completeOnboarding( RuntimeEnvironment.getApplication() );
      Intent settings = new Intent( RuntimeEnvironment.getApplication(), SettingsListActivity.class );
      // Even an explicit intent for the app's own settings screen, passed in EXTRA_INTENT, is not
      // started, so no activity at all is launched from the extra.
      GOMainMobileActivity main = start( GOMainMobileActivity.class, launcher().putExtra( GOHomeActivity.EXTRA_INTENT, settings ) );
      assertNull( shadowOf( main ).getNextStartedActivity() );
   }

   @Test
   public void aOneFragmentScreenWithATitleAThemeAndAPlainFragmentClosesOnBack() {
      // EXTRA_CLASS carries a Class object, here a bare Fragment that has no view, plus a title
      // string and a theme resource id.
      Intent intent = new Intent( RuntimeEnvironment.getApplication(), GOOneFragmentActivity.class )
          .putExtra( GCOneFragmentActivity.EXTRA_CLASS, android.app.Fragment.class )
          .putExtra( GCOneFragmentActivity.EXTRA_TITLE, "Line-up" ).putExtra( GCIntent.EXTRA_THEME, R.style.Goevent );
      GOOneFragmentActivity screen = start( GOOneFragmentActivity.class, intent );
      assertTrue( screen.onSearchRequested() );
      // With no fragment back stack, Back finishes the activity.
      screen.onBackPressed();
      assertTrue( screen.isFinishing() );
   }

   @Test
   public void facebookLoginFromOnboardingShowsTheUserAndLogoutDisconnects() throws Exception {
      Context app = RuntimeEnvironment.getApplication();
      GOMainMobileActivity first = start( GOMainMobileActivity.class, launcher() );
      surfaceAvailable( first );
      idle( 100 );
      first.findViewById( R.id.go_onboarding_cta_button ).performClick();
      // The onboarding button starts the SDK's login activity, found by its class-name string.
      assertEquals( "com.facebook.LoginActivity", shadowOf( first ).getNextStartedActivity().getComponent().getClassName() );

      // The user logs in on Facebook's screen (a sign-in service): the session opens with their token.
      Session.openActiveSessionWithAccessToken( app, AccessToken.createFromExistingAccessToken( "token-ana", null, null, null,
          Arrays.asList( "public_profile", "user_friends", "user_likes" ) ), null );
      // The onboarding activity finishes only after the login flow, including the profile fetch,
      // completes, so real time is needed.
      await( first::isFinishing );
      // The stored user JSON is Base64-encoded. Decoding it shows the user id and the token, and
      // the assertion message prints it on failure.
      String account = new String( Base64.decode( GOAccountManager.from( app ).getGCUserJSON(), Base64.DEFAULT ) );
      assertTrue( account, account.contains( "\"user_id\":\"10001\"" ) && account.contains( "\"access_token\":\"token-ana\"" ) );

      // The intent the finished onboarding activity started is reused to open the main activity
      // that follows.
      GOMainMobileActivity main = start( GOMainMobileActivity.class, shadowOf( first ).getNextStartedActivity() );
      openMenu( main, R.id.menubar_right_menu );
      assertEquals( "Ana Sousa", ( (TextView) main.findViewById( R.id.user_name ) ).getText().toString() );
      assertEquals( "0 favourites", ( (TextView) main.findViewById( R.id.user_favorites ) ).getText().toString() );
      assertFalse( shown( main, R.id.facebook_login_button ) );
      // The profile picture loads in the background, so it is awaited rather than checked at once.
      await( () -> ( (android.widget.ImageView) main.findViewById( R.id.user_image ) ).getDrawable() != null );

      // A one-element array lets the anonymous listener set a flag that the lambda below reads.
      final boolean[] disconnected = {false};
      GOFacebook.from( app ).registerUserListener( app, new GOFacebook.FacebookUserListener() {
         public void onUserConnected( Context context, Bundle user ) {
         }

         public void onUserDisconnected( Context context ) {
            disconnected[0] = true;
         }

         public void onUserNotConnected( Context context ) {
         }
      } );
      // Clearing the token closes the session, which should reach onUserDisconnected, show the
      // login button again and leave an empty stored JSON.
      Session.getActiveSession().closeAndClearTokenInformation();
      await( () -> disconnected[0] );
      assertTrue( shown( main, R.id.facebook_login_button ) );
      assertEquals( "", GOAccountManager.from( app ).getGCUserJSON() );
   }

   @Test
   public void aCancelledFacebookLoginFromTheRightMenuShowsTheLoginButtonAgain() throws Exception {
      Context app = RuntimeEnvironment.getApplication();
      GOMainMobileActivity main = startOnboarded();
      openMenu( main, R.id.menubar_right_menu );
      main.findViewById( R.id.facebook_login_button ).performClick();
      // The user backs out of Facebook's login screen.
      shadowOf( main ).receiveResult( shadowOf( main ).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null );
      idle( 100 );
      // The toast uses a custom view, so its text is read through R.id.text.
      assertEquals( "Could not connect to Facebook. Please try again.",
          ( (TextView) ShadowToast.getLatestToast().getView().findViewById( R.id.text ) ).getText().toString() );
      assertTrue( shown( main, R.id.facebook_login_button ) );
      assertFalse( shown( main, R.id.userinfo_texts_layout ) );

      main.findViewById( R.id.facebook_login_button ).performClick();
      assertEquals( "com.facebook.LoginActivity", shadowOf( main ).getNextStartedActivityForResult().intent.getComponent().getClassName() );
      Session.openActiveSessionWithAccessToken( app, AccessToken.createFromExistingAccessToken( "token-ana", null, null, null,
          Arrays.asList( "public_profile", "user_friends", "user_likes" ) ), null );
      // After the retry, waits until the user name is filled in by the background profile fetch.
      await( () -> "Ana Sousa".equals( ( (TextView) main.findViewById( R.id.user_name ) ).getText().toString() ) );
      assertFalse( shown( main, R.id.facebook_login_button ) );
      await( () -> ( (android.widget.ImageView) main.findViewById( R.id.user_image ) ).getDrawable() != null );
   }

   @Test
   public void settingsChangeWhatTheCodeReads() {
      GOMainMobileActivity main = startOnboarded();
      openMenu( main, R.id.menubar_right_menu );
      main.findViewById( R.id.settings ).performClick();
      SettingsListActivity settings = start( SettingsListActivity.class, shadowOf( main ).getNextStartedActivity() );
      ListView list = settings.findViewById( android.R.id.list );

      // Row 0 opens a choice dialog. Choice 4 sets the alert lead time to 60 × 60000 = 3,600,000
      // ms.
      list.performItemClick( null, 0, 0 );
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      dialog.getListView().performItemClick( null, 4, 4 );
      assertEquals( 60 * 60000L, GOAlertManager.from( settings ).getAlertTimeBefore() );

      // Each default is the opposite of the expected value, so a missing key fails the assertion
      // instead of passing by default.
      android.content.SharedPreferences prefs = settings.getSharedPreferences( "goevent", Context.MODE_PRIVATE );
      for( int row = 1; row <= 3; row++ ) {
         // Rows 1 to 3 each toggle one boolean: notifications, sound and the colocator disable
         // flag.
         list.performItemClick( null, row, row );
      }
      assertFalse( prefs.getBoolean( GOUtils.getNotification(), true ) );
      assertFalse( prefs.getBoolean( GOUtils.getSound(), true ) );
      assertTrue( prefs.getBoolean( GOUtils.getColocatorDisable(), false ) );
      // A second click on row 2 toggles sound back to true; the default false means only a stored
      // true passes.
      list.performItemClick( null, 2, 2 );
      assertTrue( prefs.getBoolean( GOUtils.getSound(), false ) );
   }

   @Test
   public void upReturnsToTheMainActivity() {
      GOMainMobileActivity main = startOnboarded();
      openMenu( main, R.id.menubar_right_menu );
      main.findViewById( R.id.settings ).performClick();
      SettingsListActivity settings = start( SettingsListActivity.class, shadowOf( main ).getNextStartedActivity() );
      // The home item returns true when handled, and the activity starts an Up intent instead of
      // only finishing.
      assertTrue( settings.onOptionsItemSelected( new RoboMenuItem( android.R.id.home ) ) );
      Intent up = shadowOf( settings ).getNextStartedActivity();
      assertEquals( GOMainMobileActivity.class.getName(), up.getComponent().getClassName() );
      // Masking checks that CLEAR_TOP is set while allowing other flags next to it.
      assertEquals( Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP );
   }
}
