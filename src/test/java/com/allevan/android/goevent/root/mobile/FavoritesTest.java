/*
 * Robolectric tests that drive favourites through the real screens. launch() skips onboarding,
 * builds the main activity and keeps it in home, which rightMenu and the tests then use. next()
 * builds whatever activity was started last, so screens are walked one intent at a time.
 * Favourites are seeded through the manager's editor with store(), either before the menu opens or
 * after it, in which case the open list must reload on its own. Alarms are read back from the
 * shadow AlarmManager in time order, and idle() advances the main looper a second at a time so
 * posted work finishes.
 */
package com.allevan.android.goevent.root.mobile;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.derivation.onboarding.GOOnboardingFragment;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.goframework.GODetailsIntent;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.provider.UserDataContract;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.detail.GODetailFragment;
import com.allevan.android.goevent.modules.base.favorites.FavoritesSyncService;
import com.allevan.android.goevent.modules.recommender.MusicRecommenderWelcomeFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

import pt.optimus.optimusalive2011.R;

/**
 * Favourites (issue 5): the detail screens, the right menu's Favourites tab, reminders and a venue's
 * schedule, from the launcher. The reminders' classes are instrumented so that their clock is the
 * Robolectric one, set to the festival (7-9 July 2016); loaders run inline.
 */
@RunWith( RobolectricTestRunner.class )
@Config( qualifiers = "w400dp-h1000dp", instrumentedPackages = {"com.allevan.android.goevent.goframework.manager.GOAlertManager",
    "com.allevan.android.goevent.goframework.receiver.AlertReceiver"} )
public class FavoritesTest {

   // Text of the empty state; the tests look it up to tell the empty state apart from the error
   // state.
   private static final String EMPTY = "Tap the star on an artist or an event to add it to your favourites.";

   private final Application app = RuntimeEnvironment.getApplication();
   // Set by launch(); it is null in a test until launch() runs.
   private GOMainMobileActivity home;

   @Before
   public void setUp() {
      // The inline executor makes AsyncTask work run on the calling thread, so each idle sees
      // loads already finished.
      ShadowPausedAsyncTask.overrideExecutor( new InlineExecutorService() );
      // Each test starts at at( 7, 12, 0 ), before every show the tests use, so reminders for
      // those shows fall in the future.
      SystemClock.setCurrentTimeMillis( at( 7, 12, 0 ) );
   }

   // --- jobs ---

   @Test
   public void addAndRemoveOnTheDetailOfAnArtistAndOfAnEvent() {
      // The latitude picks that venue's marker by exact match; its footer then opens the venue's
      // schedule.
      Activity schedule = venueFromMapFooter( 38.6962 ); // Club Tent: its schedule
      // Kite Theory's show starts 9 July 23:30; Silent Disco's 9 July 00:30 and 10 July 01:00.
      Object[][] objects = {{"Kite Theory", 2, "3", asList( at( 9, 23, 15 ) )}, {"Silent Disco", 0, "2", asList( at( 9, 0, 15 ), at( 10, 0, 45 ) )}};
      // Each entry holds a title, a type, the id as the preference set stores it, and the expected
      // alarm times. A reminder comes 15 minutes before each show, so a 23:30 start gives at( 9,
      // 23, 15 ), and two shows give two alarms.
      for( Object[] object : objects ) {
         Activity detail = open( schedule, (String) object[0] );
         click( detail, "Add to favourites" );
         // Favourites are stored as sets of string ids, keyed by the type's name.
         assertEquals( new HashSet<>( asList( object[2] ) ), app.getSharedPreferences( GOUtils.getFavoriteKey(), 0 )
             .getStringSet( GOUtils.getNameForType( (int) object[1] ), null ) );
         assertTrue( find( detail.getWindow().getDecorView(), "Remove from favourites" ) != null ); // the screen heard it
         assertEquals( object[3], alarmTimes() );
         // Removing clears both sets and cancels the show's alarms.
         click( detail, "Remove from favourites" );
         assertTrue( favorites().getArtists().isEmpty() && favorites().getEvents().isEmpty() );
         assertEquals( asList(), alarmTimes() );
      }
      // The journal waits for the sync the start began; it ends (no account) and writes it.
      runSyncService();
      Cursor c = app.getContentResolver().query( UserDataContract.FavoriteActions.CONTENT_URI,
          new String[]{"object_id", "type", "added", "must_sync"}, null, null, "_id" );
      List<String> rows = new ArrayList<>();
      while( c.moveToNext() ) {
         rows.add( c.getInt( 0 ) + "/" + c.getInt( 1 ) + "/" + c.getInt( 2 ) + "/" + c.getInt( 3 ) );
      }
      c.close();
      // Rows read object_id/type/added/must_sync in insert order. Worked: 3/2/1/1 is artist 3
      // (type 2) being added and 3/2/0/1 its removal; the second pair is the same for object 2 of
      // type 0. All four rows still need syncing.
      assertEquals( asList( "3/2/1/1", "3/2/0/1", "2/0/1/1", "2/0/0/1" ), rows );
   }

   @Test
   @Config( qualifiers = "w320dp-h470dp" )
   public void theFavouritesTabListsThemByDateAndScrollsToTheNextOne() {
      // The festival is over by the JVM's clock, so the finder's next show is one of this test's own.
      String tomorrow = LocalDate.now().plusDays( 1 ).toString();
      // The inserted show, id 11, falls on the JVM's tomorrow; it appears later as a second row
      // for stored artist 3, at 21:00.
      GOSQLiteProvider.getInstance( app ).getDatabase().execSQL( "INSERT INTO Shows VALUES (11, 2, 3, 3, ?, ?, '21:00', NULL, NULL, NULL)",
          new Object[]{tomorrow, tomorrow} );
      // Five objects are stored, each as {type, id}. Listed by date they give six rows, because
      // artist 3 has two shows.
      store( new int[][]{{2, 2}, {0, 1}, {2, 5}, {2, 3}, {2, 8}} );
      ListView list = rightMenu();
      List<String> rows = new ArrayList<>();
      // getView builds each row afresh, so rows beyond the small screen are read too; the loop
      // stops one short of getCount and leaves the last item out.
      for( int i = 0; i < list.getCount() - 1; i++ ) {
         rows.add( texts( list.getAdapter().getView( i, null, list ) ) );
      }
      assertEquals( asList( "Opening Fireworks|Main Stage|7 Jul|18:00", "Dune Riders|Main Stage|7 Jul|21:00",
          "Northbound Echo|Second Stage|9 Jul|19:30", "Kite Theory|Club Tent|9 Jul|23:30" ), rows.subList( 0, 4 ) );
      // Its date depends on the day the test runs, so only the row's shape is matched.
      assertTrue( rows.get( 4 ), rows.get( 4 ).matches( "Kite Theory\\|Club Tent\\|\\d+ \\w+\\|21:00" ) );
      assertEquals( "Velvet Static|DJ set, France", rows.get( 5 ) ); // no show: last, no date
      // The list opened scrolled to row 4, the inserted show, which is the first one not yet past
      // by the JVM clock.
      assertEquals( 4, list.getFirstVisiblePosition() );
      // The header counts the six rows, not the five stored objects.
      assertEquals( "6 favourites", ((TextView) home.findViewById( R.id.user_favorites )).getText().toString() );
   }

   @Test
   public void aTapOpensTheDetailAsAModal() {
      // Sorted by time, the 18:00 event comes before artist 2's 21:00 show, so position 1 is the
      // artist and its detail reads 2/2.
      store( new int[][]{{0, 1}, {2, 2}} );
      ListView list = rightMenu();
      list.performItemClick( null, 1, 0 );
      Activity detail = next( home );
      assertEquals( "2/2", detailOf( detail ) );
      assertTrue( detail.getIntent().getBooleanExtra( "com.allevan.android.goevent.gcframework.extra.PRESENT_AS_MODAL", false ) );
      assertTrue( find( detail.getWindow().getDecorView(), "Dune Riders" ) != null );
   }

   @Test
   public void aSwipeRemovesTheRowTwoQuickOnesKeepTheRightRows() {
      // The objects are stored out of order; the list sorts them, as the next assertion shows.
      store( new int[][]{{2, 2}, {2, 6}, {0, 1}, {2, 5}, {2, 1}} );
      ListView list = rightMenu();
      assertEquals( asList( "Opening Fireworks", "Sara Veloso", "Dune Riders", "Crystal Harbour", "Northbound Echo" ), titles( list ) );
      List<String> shown = new ArrayList<>(); // what the list holds when each removal is told
      // The listener runs on each removal and overwrites shown, so after both removals only the
      // list seen at the last notice remains.
      favorites().addFavoriteListener( added -> {
         shown.clear();
         shown.addAll( titles( list ) );
      } );
      // Both slide out at once; the list then dismisses the later row first.
      swipe( list, 3 );
      // Position 3 is swiped first and position 1 second. Dismissing the later row first keeps
      // position 1 pointing at the same row, and afterwards the stored artists 6 and 1 are gone.
      swipe( list, 1 );
      idle();
      assertEquals( asList( "Opening Fireworks", "Dune Riders", "Northbound Echo" ), shown );
      assertEquals( new HashSet<>( asList( "2", "5" ) ), favorites().getArtists() );
      // After the removals the list reloads and matches what the last notice saw.
      assertEquals( shown, titles( list ) ); // reloaded
   }

   @Test
   public void theShareButtonSendsTheFavouritesAsText() {
      // A stand-alone chat activity that answers ACTION_SEND for text/plain, registered so the
      // chooser has an entry to pick.
      ComponentName chat = new ComponentName( "com.example.chat", "com.example.chat.Share" );
      shadowOf( app.getPackageManager() ).addActivityIfNotPresent( chat );
      IntentFilter send = new IntentFilter( Intent.ACTION_SEND );
      send.addCategory( Intent.CATEGORY_DEFAULT );
      try {
         send.addDataType( "text/plain" );
      } catch( IntentFilter.MalformedMimeTypeException e ) {
         throw new AssertionError( e );
      }
      shadowOf( app.getPackageManager() ).addIntentFilterForActivity( chat, send );
      store( new int[][]{{2, 2}, {0, 1}, {2, 8}} );
      rightMenu();
      click( home, "Share my favourites" );
      AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
      // The chooser dialog lists the matching activities; item 0 is the chat one.
      chooser.getListView().performItemClick( null, 0, 0 );
      Intent shared = shadowOf( home ).getNextStartedActivity();
      assertEquals( chat, shared.getComponent() );
      assertEquals( "My favourites at Festival 2016", shared.getStringExtra( Intent.EXTRA_SUBJECT ) );
      // The text lists shows under their day heading in time order, then, after the -- line, the
      // favourites that have no show, then the closing line.
      assertEquals( "My favourites at Festival 2016:\nThu 7 Jul\n\n\u2022 Opening Fireworks (18:00)\n\u2022 Dune Riders (21:00)"
          + "\n\n--\n\n\u2022 Velvet Static\n\nGet the app: http://apps.example/app/event-2016", shared.getStringExtra( Intent.EXTRA_TEXT ) );
   }

   @Test
   public void withNoFavouriteOrOneTheZoneOffersTheRecommender() {
      // With nothing stored, the empty message shows and the list is GONE.
      ListView list = rightMenu();
      assertTrue( find( (View) list.getParent(), EMPTY ) != null );
      assertEquals( View.GONE, list.getVisibility() );
      click( home, "Find artists for you" );
      Intent recommender = shadowOf( home ).getNextStartedActivity();
      // The recommender button starts the one-fragment host, with the recommender welcome fragment
      // as its class extra.
      assertEquals( MusicRecommenderWelcomeFragment.class, recommender.getSerializableExtra( GCOneFragmentActivity.EXTRA_CLASS ) );

      // One favourite: its row and the button below it; a second hides it; a swipe brings it back.
      store( new int[][]{{2, 2}} );
      // This favourite is stored after the menu opened, so the list gets it only through the
      // manager's change notice, which idle lets through.
      idle();
      assertEquals( asList( "Dune Riders" ), titles( list ) );
      assertTrue( find( (View) list.getParent(), "Find artists for you" ) != null );
      store( new int[][]{{0, 1}} );
      idle();
      assertTrue( find( (View) list.getParent(), "Find artists for you" ) == null );
      // Swiping row 0 removes the 18:00 event, which sorts first, and leaves artist 2 alone, so
      // the button comes back.
      swipe( list, 0 );
      idle();
      assertEquals( asList( "Dune Riders" ), titles( list ) );
      assertTrue( find( (View) list.getParent(), "Find artists for you" ) != null );
   }

   @Test
   public void aReminderComesAtTheChosenTimeAndOpensTheShow() {
      // With auto schedule on, the shadow AlarmManager fires an alarm once the clock reaches it.
      shadowOf( (AlarmManager) app.getSystemService( Context.ALARM_SERVICE ) ).setAutoSchedule( true );
      store( new int[][]{{2, 2}} ); // Dune Riders, 7 July 21:00
      rightMenu();
      home.findViewById( R.id.settings ).performClick();
      Activity settings = next( home );
      // Worked: for the 21:00 show, "1 hour" gives at( 7, 20, 0 ); switching to 30 minutes
      // replaces it with a single alarm at 20:30.
      chooseReminder( settings, "1 hour" );
      assertEquals( asList( at( 7, 20, 0 ) ), alarmTimes() );
      chooseReminder( settings, "30 minutes" );
      assertEquals( asList( at( 7, 20, 30 ) ), alarmTimes() );
      // Moving the clock to the alarm time and idling fires the alarm, which posts exactly one
      // notification.
      SystemClock.setCurrentTimeMillis( at( 7, 20, 30 ) );
      idle();
      List<Notification> posted = shadowOf( (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE ) ).getAllNotifications();
      assertEquals( 1, posted.size() );
      assertEquals( "Dune Riders starts in 30 minutes", posted.get( 0 ).extras.getCharSequence( Notification.EXTRA_TEXT ).toString() );
      // The notification's tap intent is replayed on a new main activity, which then starts the
      // detail of artist 2.
      Intent tap = shadowOf( posted.get( 0 ).contentIntent ).getSavedIntent();
      Activity opened = next( Robolectric.buildActivity( GOMainMobileActivity.class, tap ).setup().get() );
      assertEquals( "2/2", detailOf( opened ) );
      // Choosing No reminder cancels every alarm.
      chooseReminder( settings, "No reminder" );
      assertEquals( asList(), alarmTimes() );
   }

   @Test
   public void aVenuesScheduleListsItsShowsByDayEachOpeningItsDetail() {
      // The marker at this latitude leads to the venue's detail screen instead.
      Activity venue = venueFromMapFooter( 38.6975 ); // Main Stage: its detail
      click( venue, "Schedule" );
      Activity schedule = next( venue );
      ListView list = schedule.findViewById( android.R.id.list );
      List<String> rows = new ArrayList<>();
      // Only laid-out children are read. A day heading sits in the first row of its day, so texts
      // joins it into that row.
      for( int i = 0; i < list.getChildCount(); i++ ) {
         rows.add( texts( list.getChildAt( i ) ) );
      }
      // A show that runs past midnight, 23:00 - 00:30, stays under the day it starts.
      assertEquals( asList( "Main Stage", "Thu 7 Jul|Opening Fireworks|18:00 - 18:20", "Dune Riders|21:00 - 22:15",
          "The Lumen Tides|23:00 - 00:30", "Fri 8 Jul|Mono Parade|22:00 - 23:15" ), rows );
      // Each row opens its own detail, given as type/id.
      assertEquals( "0/1", detailOf( open( schedule, "Opening Fireworks" ) ) );
      assertEquals( "2/4", detailOf( open( schedule, "Mono Parade" ) ) );
   }

   // --- rules, branches and error paths ---

   @Test
   public void aFailedFirstLoadShowsTheErrorState() {
      // A schedule database without the shows' view fails the favourites' query.
      GOSQLiteProvider.getInstance( app ).getDatabase().execSQL( "DROP VIEW ShowsExtended" );
      ListView list = rightMenu();
      // In the error state the stateful view shows and the list is hidden.
      assertEquals( View.VISIBLE, ((View) list.getParent()).findViewById( R.id.stateful_view ).getVisibility() );
      assertEquals( View.GONE, list.getVisibility() );
      assertNull( find( (View) list.getParent(), EMPTY ) ); // not the empty state
   }

   @Test
   public void theInfoMenuListsMinuteRefreshEndsWithIt() {
      // Hosts the fragment on its own in a plain FragmentActivity, then takes the host through
      // pause, stop and destroy.
      ActivityController<FragmentActivity> host = Robolectric.buildActivity( FragmentActivity.class ).setup();
      host.get().getSupportFragmentManager().beginTransaction().add( android.R.id.content, new GOFavoritesFragment() ).commit();
      host.get().getSupportFragmentManager().executePendingTransactions();
      host.pause().stop().destroy();
      // Idling 61 seconds covers more than a minute of refresh. Afterwards no task remains on the
      // main looper, so getNextScheduledTaskTime gives Duration.ZERO.
      shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 61 ) );
      assertEquals( Duration.ZERO, shadowOf( Looper.getMainLooper() ).getNextScheduledTaskTime() );
   }

   @Test
   public void noReminderIsSetWhenItsTimeHasPassed() {
      // At 20:50 the 20:45 reminder for the 21:00 show has already passed, so none is set; the
      // 23:00 show still gets 22:45.
      SystemClock.setCurrentTimeMillis( at( 7, 20, 50 ) );
      store( new int[][]{{2, 2}, {2, 7}} ); // Dune Riders at 21:00, The Lumen Tides at 23:00
      assertEquals( asList( at( 7, 22, 45 ) ), alarmTimes() );
   }

   // --- helpers ---

   /** A moment of July 2016. */
   private static long at( int day, int hour, int minute ) {
      // Calendar months count from 0, so 6 is the seventh month; the time is taken in the default
      // time zone.
      return new GregorianCalendar( 2016, 6, day, hour, minute ).getTimeInMillis();
   }

   private List<Long> alarmTimes() {
      List<Long> times = new ArrayList<>();
      // Sorted, so the order in which alarms were scheduled does not matter.
      for( ScheduledAlarm alarm : shadowOf( (AlarmManager) app.getSystemService( Context.ALARM_SERVICE ) ).getScheduledAlarms() ) {
         times.add( alarm.getTriggerAtMs() );
      }
      Collections.sort( times );
      return times;
   }

   /** Favourites the user added before this start. */
   private void store( int[][] objects ) {
      // One editor serves all the objects and is committed once; each entry is {type, id}.
      GOFavoriteManager.Editor editor = favorites().edit();
      for( int[] object : objects ) {
         editor.addBaseObject( null, object[0], object[1] );
      }
      editor.commit();
   }

   /** Starts the app and opens the right menu on its Favourites tab. */
   private ListView rightMenu() {
      // Each call replaces home with a newly built main activity.
      launch();
      home.findViewById( R.id.menubar_right_menu ).performClick();
      idle();
      return home.findViewById( R.id.fav_list );
   }

   private static List<String> titles( ListView list ) {
      List<String> titles = new ArrayList<>();
      // Footer rows have no cursor, so they are left out; every other item is a cursor already
      // positioned at its row.
      for( int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++ ) {
         titles.add( GCCursor.getString( (Cursor) list.getItemAtPosition( i ), "Title" ) );
      }
      return titles;
   }

   /** The texts a row shows, joined by "|". */
   private static String texts( View view ) {
      if( view instanceof TextView ) {
         // Only a TextView's own visibility is tested. Hidden TextViews count as empty and empty
         // texts are skipped, so texts "A", hidden "B" and "C" give "A|C".
         return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
      }
      StringBuilder texts = new StringBuilder();
      for( int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++ ) {
         String text = texts( ((ViewGroup) view).getChildAt( i ) );
         if( !text.isEmpty() ) {
            texts.append( texts.length() > 0 ? "|" : "" ).append( text );
         }
      }
      return texts.toString();
   }

   /** "type/id" of the detail screen an activity shows. */
   private static String detailOf( Activity activity ) {
      // Fails unless the activity hosts GODetailFragment; the type and id come from its args
      // bundle.
      assertEquals( GODetailFragment.class, activity.getIntent().getSerializableExtra( GCOneFragmentActivity.EXTRA_CLASS ) );
      android.os.Bundle args = activity.getIntent().getBundleExtra( GCOneFragmentActivity.EXTRA_ARGS );
      return args.getInt( GODetailsIntent.EXTRA_GOEVENT_TYPE ) + "/" + args.getInt( GODetailsIntent.EXTRA_GOEVENT_ID );
   }

   /** A finger from the row's left edge to past its right one. */
   private static void swipe( ListView list, int position ) {
      // The child index is the adapter position minus the first visible position.
      View row = list.getChildAt( position - list.getFirstVisiblePosition() );
      int[] at = new int[2];
      row.getLocationOnScreen( at );
      // The touch starts 10 pixels in from the left edge, at mid-height. Ten moves, 10 ms apart,
      // each add a tenth of the width, and the up event at 120 ms lands a full width along, past
      // the right edge.
      float x = at[0] + 10, y = at[1] + row.getHeight() / 2f;
      long t = SystemClock.uptimeMillis();
      list.dispatchTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_DOWN, x, y, 0 ) );
      for( int i = 1; i <= 10; i++ ) {
         list.dispatchTouchEvent( MotionEvent.obtain( t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * row.getWidth() / 10f, y, 0 ) );
      }
      list.dispatchTouchEvent( MotionEvent.obtain( t, t + 120, MotionEvent.ACTION_UP, x + row.getWidth(), y, 0 ) );
   }

   private static void chooseReminder( Activity settings, String choice ) {
      ListView rows = settings.findViewById( android.R.id.list );
      // Row 0 of settings opens the reminder dialog. Every item whose label equals the choice is
      // clicked; if none matches, nothing is chosen.
      rows.performItemClick( rows.getChildAt( 0 ), 0, 0 );
      ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
      for( int i = 0; i < choices.getCount(); i++ ) {
         if( choice.equals( choices.getItemAtPosition( i ).toString() ) ) {
            choices.performItemClick( choices.getChildAt( i ), i, i );
         }
      }
      idle();
   }

   private static void idle() {
      // Runs the main looper tasks that fall due within the next second of fake time.
      shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
   }

   private GOFavoriteManager favorites() {
      return GOFavoriteManager.from( app );
   }

   private GOMainMobileActivity launch() {
      // Marking onboarding as done makes the launcher intent land on the main screen.
      GOOnboardingFragment.completeOnboarding( app );
      Intent launcher = app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() );
      home = Robolectric.buildActivity( GOMainMobileActivity.class, launcher ).setup().get();
      idle();
      return home;
   }

   /** The activity the given one started last, built and shown. */
   private static Activity next( Activity from ) {
      // Takes the next intent off the shadow queue and loads the activity class from its component
      // name.
      Intent intent = shadowOf( from ).getNextStartedActivity();
      Class<? extends Activity> type;
      try {
         type = Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class );
      } catch( ClassNotFoundException e ) {
         throw new AssertionError( e );
      }
      Activity activity = Robolectric.buildActivity( type, intent ).setup().get();
      idle();
      return activity;
   }

   /** From the main screen's first entry (maps): the first map, the venue's pin, its footer. */
   private Activity venueFromMapFooter( double latitude ) {
      launch();
      // The first entry of the main screen's list opens the first map.
      ListView maps = home.findViewById( R.id.content_frame ).findViewById( android.R.id.list );
      maps.performItemClick( maps.getChildAt( 0 ), 0, 0 );
      idle();
      GoogleMap[] map = new GoogleMap[1];
      ((MapFragment) home.getFragmentManager().findFragmentById( R.id.map_container )).getMapAsync( m -> map[0] = m );
      idle();
      // Markers are matched by exact latitude; the footer then opens the chosen venue.
      for( Marker marker : map[0].getMarkers() ) {
         if( marker.getPosition().latitude == latitude ) {
            map[0].clickMarker( marker );
         }
      }
      home.findViewById( R.id.map_footer ).performClick();
      return next( home );
   }

   /** Taps the list row titled so, and shows what it opens. */
   private static Activity open( Activity list, String title ) {
      ListView view = list.findViewById( android.R.id.list );
      // Only cursor items are compared, so header items are passed over; with no match, the method
      // fails and names the title.
      for( int i = 0; i < view.getCount(); i++ ) {
         Object row = view.getItemAtPosition( i );
         if( row instanceof Cursor && title.equals( GCCursor.getString( (Cursor) row, "Title" ) ) ) {
            view.performItemClick( null, i, 0 );
            return next( list );
         }
      }
      throw new AssertionError( "no row " + title );
   }

   private static void click( Activity activity, String text ) {
      View view = find( activity.getWindow().getDecorView(), text );
      // Climbs from the found text to its first clickable ancestor; the text must be on screen, or
      // find returns null.
      while( !view.isClickable() ) {
         view = (View) view.getParent();
      }
      view.performClick();
      idle();
   }

   private static View find( View view, String text ) {
      // Searches depth-first. A GONE view hides its whole subtree, and contentEquals compares the
      // characters of any CharSequence, spanned or not.
      if( view.getVisibility() == View.GONE ) {
         return null;
      }
      if( view instanceof TextView && text.contentEquals( ((TextView) view).getText() ) ) {
         return view;
      }
      for( int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++ ) {
         View found = find( ((ViewGroup) view).getChildAt( i ), text );
         if( found != null ) {
            return found;
         }
      }
      return null;
   }

   /** Runs the favourites sync the app started. */
   private void runSyncService() {
      // Takes every started service off the queue until the favourites sync appears, so any
      // started before it are dropped. That service is then built and its intent handled
      // synchronously.
      for( Intent started; (started = shadowOf( app ).getNextStartedService()) != null; ) {
         if( started.getComponent().getClassName().equals( FavoritesSyncService.class.getName() ) ) {
            Robolectric.buildIntentService( FavoritesSyncService.class, started ).create().handleIntent();
            return;
         }
      }
      throw new AssertionError( "no sync started" );
   }
}
