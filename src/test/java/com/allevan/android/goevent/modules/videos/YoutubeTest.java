/*
 * Robolectric test of the YouTube playlist screen. It launches the app, opens the YouTube entry
 * and waits for three rows with loaded thumbnails. It then checks how a tap opens a video, first
 * without and then with the YouTube app installed. Last, it points the playlist text at a playlist
 * the server lacks, reloads the managers so they read it, and checks the empty state after a pull.
 */
package com.allevan.android.goevent.modules.videos;

import static com.allevan.android.goevent.AppDriver.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ListView;

import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;
import com.allevan.android.goevent.root.GoeventApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import pt.optimus.optimusalive2011.R;

@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class YoutubeTest {

   @After
   public void stopDrawing() {
      // Resets Robolectric's static real-draw switch, so it does not leak into later tests in the
      // same JVM.
      ShadowView.setUseRealDrawTraversals( false );
   }

   @Test
   public void playlistListsAndOpensItsVideos() throws Exception {
      Activity activity = launch();
      openLeftMenu( activity, "YouTube" );
      ListView list = (ListView) activity.findViewById( android.R.id.list );
      waitFor( () -> list.getChildCount() == 3 );
      GOListViewCell first = (GOListViewCell) list.getChildAt( 0 );
      // The medium thumbnail (320 x 180) in place of the placeholder.
      waitFor( () -> first.getImageView().getDrawable() instanceof BitmapDrawable
          && ( (BitmapDrawable) first.getImageView().getDrawable() ).getBitmap().getWidth() == 320 );
      screenshot( activity, "youtube" );
      assertEquals( asList( "Festival 2016: the aftermovie", "Three days by the river in four minutes." ), texts( first ) );

      // Without the YouTube package installed, the tap opens the watch page as a web address.
      list.performItemClick( first, 0, 0 );
      Intent open = shadowOf( activity ).getNextStartedActivity();
      assertEquals( "https://www.youtube.com/watch?v=kT3oRb1mXw0", open.getDataString() );

      PackageInfo youtube = new PackageInfo();
      youtube.packageName = "com.google.android.youtube";
      // Once a package of that name exists in the shadow package manager, the next tap targets
      // that app instead. The intent names the package, and its data carries only the video id as
      // the scheme-specific part.
      shadowOf( activity.getPackageManager() ).installPackage( youtube );
      list.performItemClick( list.getChildAt( 1 ), 1, 0 );
      // Each getNextStartedActivity call takes the next intent off the queue, so this one belongs
      // to the second tap.
      open = shadowOf( activity ).getNextStartedActivity();
      assertEquals( "com.google.android.youtube", open.getPackage() );
      assertEquals( "Vs8pLq2nHc4", open.getData().getSchemeSpecificPart() );

      // A content update names a playlist the server no longer has.
      GOSQLiteProvider.getInstance( activity ).getDatabase().execSQL(
          "UPDATE Texts SET value = ? WHERE text_id = 100001", new Object[]{"PLwithdrawn"} );
      ( (GoeventApplication) activity.getApplication() ).flushManagers();
      // flushManagers has already reloaded the changed text, so this pull asks for the withdrawn
      // playlist; the list is then hidden and only the "No videos" state shows.
      pull( activity.findViewById( R.id.swipe_to_refresh ) );
      waitFor( () -> list.getVisibility() != android.view.View.VISIBLE );
      screenshot( activity, "youtube-empty" );
      assertEquals( asList( "No videos" ), texts( activity.findViewById( R.id.stateful_view ) ) );
   }
}
