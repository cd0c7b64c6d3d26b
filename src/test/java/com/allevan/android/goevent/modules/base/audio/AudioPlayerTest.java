/*
 * Drives the main screen's audio player end to end under Robolectric. A left-menu entry opens a
 * player screen, the playlist sync service is run by hand, and assertions read the list, the
 * current-track zone, the play button's state and the shared GOAudioManager. Setup marks
 * onboarding done, hands the app's bound connections a GOAudioService binder and tells
 * ShadowMediaPlayer which sources are playable. Calls must therefore follow the order open, sync,
 * then act, with idle advancing the main looper's clock so playback can progress. The Spotify
 * tests answer the SDK's login result and wait on the UI; the last tests cover failures, sharing
 * and the live radio.
 */
package com.allevan.android.goevent.modules.base.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.GOOneFragmentActivity;
import com.allevan.android.goevent.goframework.audio.GOAudioService;
import com.allevan.android.goevent.goframework.facebook.FacebookShareFragment;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.AudioPlayerButton;
import com.allevan.android.goevent.goframework.widget.GOListViewCellAccessorized;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;
import com.allevan.android.goevent.modules.base.audio.streamingservice.spotify.SpotifyUtils;
import com.allevan.android.goevent.root.mobile.LeftMenuFragment;
import com.spotify.sdk.android.authentication.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import pt.optimus.optimusalive2011.R;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

   /**
    * The live radio's stream address; the radio tests compare the current track and the share link
    * with it, and one test makes playback of it throw.
    */
   private static final String RADIO = "https://data.example/festival-2016/radio/live.mp3";
   /**
    * Rebuilt for each test by startApp, together with the audio manager below.
    */
   private GOMainMobileActivity activity;
   private GOAudioManager player;

   @Before
   public void startApp() {
      Application app = RuntimeEnvironment.getApplication();
      // Written to the same preferences file that pref reads, before the activity is built.
      app.getSharedPreferences("goevent", 0).edit().putBoolean(GOUtils.getOnboardingKey(), true).commit();
      // The system connects the playback service the app bound; MediaPlayer plays 30 s of what the
      // stand-in serves as audio.
      for (ServiceConnection bound : shadowOf(app).getBoundServiceConnections()) {
         // Runs before the activity exists, so it reaches only the connections bound by then; each
         // one receives the binder of a service that Robolectric has set up.
         bound.onServiceConnected(new ComponentName(app, GOAudioService.class), Robolectric.setupService(GOAudioService.class).onBind(null));
      }
      // Only a source whose URL isAudio accepts gets media info with a 30000 ms duration; every
      // other source gets no info. The URL is read from the DataSource's private field.
      ShadowMediaPlayer.setMediaInfoProvider(source -> isAudio(ReflectionHelpers.getField(source, "dataSource")) ? new MediaInfo(30000, 0) : null);
      activity = Robolectric.buildActivity(GOMainMobileActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
      // In these tests getPlayerStatus reads 1 once playback has started and 0 after a stop or a
      // failure.
      player = GOAudioManager.from(activity);
   }

   /**
    * Accepts a URL only when the request answers 200 with an "audio/" content type; any exception,
    * including a malformed URL or a missing content type, yields false.
    */
   private static boolean isAudio(String url) {
      try {
         HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
         return c.getResponseCode() == 200 && c.getContentType().startsWith("audio/");
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Entry 1 is the radio, 2 the SoundCloud set and 3 Spotify in these tests; idling runs the due
    * tasks so the new fragment's views exist before view is called.
    */
   private void open(int entry) {
      ((LeftMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.left_menu_frame)).open(entry);
      idle(0);
   }

   /**
    * Advances the paused main looper's clock by the given seconds and runs every task due by then;
    * with 0 it runs only what is already due. Playback progress and track ends follow this clock,
    * not real time.
    */
   private void idle(int seconds) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
   }

   /** Runs the sync service the screen started, as the system would. */
   @SuppressWarnings({"unchecked", "rawtypes"})
   private void sync() throws Exception {
      Class service;
      Intent intent;
      // Started services that are not playlist syncs are consumed and dropped until one extending
      // AbstractAudioPlaylistService turns up.
      do {
         intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
         service = Class.forName(intent.getComponent().getClassName());
      } while (!AbstractAudioPlaylistService.class.isAssignableFrom(service));
      // Handles the intent on the test thread; the one-second idle afterwards lets results posted
      // to the main thread reach the list.
      Robolectric.buildIntentService(service, intent).create().handleIntent();
      idle(1);
   }

   private void await(BooleanSupplier done) throws InterruptedException {
      // Polls up to 500 times, 10 ms apart (about 5 s), running due looper tasks each round, for
      // work finished on background threads; the final assertion fails if the condition still does
      // not hold.
      for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
         Thread.sleep(10);
         idle(0);
      }
      assertTrue(done.getAsBoolean());
   }

   /** Answers the Spotify login the app opened, as the SDK would, with the code the user's login gave. */
   private void spotifyLogin(String code) throws Exception {
      // Consumes the next activity started for a result, checks that it is the SDK's
      // LoginActivity, and answers it with RESULT_OK and the code as an extra.
      ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
      shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("code", code));
   }

   /** Logs in to Spotify with the code the user's login gives; the playlist loads. */
   private ListView spotifyPlaylistAs(String code) throws Exception {
      spotifyLogin(code);
      // The sponsor label becoming visible marks the token exchange as done; only after that is
      // the playlist sync started, which sync then runs.
      await(() -> view(R.id.top_sponsor_label).getVisibility() == View.VISIBLE);
      sync();
      return (ListView) view(android.R.id.list);
   }

   private String pref(String key) {
      // A missing key yields the text "null", which the token checks compare against.
      return String.valueOf(activity.getSharedPreferences("goevent", 0).getAll().get(key));
   }

   private static <T extends View> T find(View view, Class<T> type) {
      // Depth-first search that can return the starting view itself; it returns null when nothing
      // matches.
      if (type.isInstance(view)) return type.cast(view);
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
         T found = find(((ViewGroup) view).getChildAt(i), type);
         if (found != null) return found;
      }
      return null;
   }

   /** The texts a view shows, joined by "|". */
   private static String texts(View view) {
      // Every TextView adds its separator even when empty, so an empty visible text shows up as
      // "||"; children that are not VISIBLE are skipped entirely.
      if (view instanceof TextView) return ((TextView) view).getText() + "|";
      StringBuilder texts = new StringBuilder();
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
         if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE) texts.append(texts(((ViewGroup) view).getChildAt(i)));
      }
      return texts.toString();
   }

   private View view(int id) {
      // Looks up views in whatever fragment is currently in the content frame, so the results
      // change after open switches screens.
      return activity.getFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(id);
   }

   private AudioPlayerButton.State buttonState() {
      // Reads the button's private state field by reflection, since the assertions compare it with
      // the enum directly.
      return ReflectionHelpers.getField(view(R.id.audioplayer_current_track_zone_player_button), "state");
   }

   @Test
   public void soundcloudSetPlaysTrackAfterTrack() throws Exception {
      open(2);
      sync();
      ListView list = (ListView) view(android.R.id.list);
      assertEquals(4, list.getCount());
      assertEquals("2|Red Sand|Dune Riders||4:02|", texts(list.getAdapter().getView(1, null, list)));
      // Plays the second row; twelve seconds of looper time then give the progress checked below.
      shadowOf(list).performItemClick(1);
      idle(12);
      assertEquals(1, player.getPlayerStatus());
      assertEquals("http://api.soundcloud.com/tracks/102/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID", player.getCurrentTrack().getTrackUrl());
      assertEquals("Red Sand|Dune Riders|4:02|", texts(view(R.id.audioplayer_current_track_zone_track_infos)));
      ImageView artwork = (ImageView) view(R.id.audioplayer_current_track_zone_image);
      await(() -> artwork.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) artwork.getDrawable()).getBitmap().getWidth() == 300);
      View button = view(R.id.audioplayer_current_track_zone_player_button);
      // Progress is elapsed time over track length in whole percent: 12000 ms of 4:02 (242000 ms)
      // gives 1200000 / 242000 = 4 after integer division.
      assertEquals(12000 * 100 / 242000, (int) ReflectionHelpers.getField(button, "percent"));
      assertEquals(AudioPlayerButton.State.Pause, buttonState());
      // Each click toggles between pause and play.
      button.performClick();
      assertEquals(AudioPlayerButton.State.Play, buttonState());
      button.performClick();
      assertEquals(AudioPlayerButton.State.Pause, buttonState());
      // The media lasts 30 s, so 30 more seconds end the track and the next one starts playing.
      idle(30);
      assertEquals("Harbour Lights", player.getCurrentTrack().getTrackName());
      assertEquals(1, player.getPlayerStatus());
      // The row at child index 1 is no longer the playing track, so its title must not be bold.
      Typeface former = ((GOListViewCellAccessorized) list.getChildAt(1)).getTitleView().getTypeface();
      assertFalse(former != null && former.isBold());
   }

   @Test
   public void spotifyFreeUserConnectsAndHearsPreviews() throws Exception {
      open(3);
      TextView connect = (TextView) view(R.id.audioplayer_streaming_service_button);
      // Non-breaking spaces in the button text are stripped before the comparison.
      assertEquals("CONNECT TO SPOTIFY", connect.getText().toString().replace("\u00a0", ""));
      // A free account's login: the preferences then hold its user id with premium false, and the
      // current track is a preview URL.
      ListView list = spotifyPlaylistAs("code-ana");
      assertEquals("Connected to Spotify", ((TextView) view(R.id.top_sponsor_label)).getText().toString());
      assertEquals(View.GONE, connect.getVisibility());
      assertEquals("ana|false", pref(GOUtils.getSpotifyUserId()) + "|" + pref(GOUtils.getSpotifyIsPremium()));
      assertEquals(3, list.getCount());
      assertEquals("3|Lift Off|Kite Theory - Sara Veloso||0:30|", texts(list.getAdapter().getView(2, null, list)));
      assertEquals("https://api.spotify.com/previews/trTidewater.mp3", player.getCurrentTrack().getTrackUrl());
      assertEquals(1, player.getPlayerStatus());
      // A playlist's URI in its short form, without the owner.
      assertEquals("https://api.spotify.com/v1/playlists/plRoadTrip/tracks", SpotifyUtils.computeUrl("spotify:playlist:plRoadTrip", activity));
   }

   @Test
   public void spotifyPremiumUserHearsFullTracksInSpotifysPlayer() throws Exception {
      open(3);
      // A premium account: the current track is a spotify: track URI instead of a preview URL, and
      // rows show the full track length.
      ListView list = spotifyPlaylistAs("code-bruno");
      assertEquals("true", pref(GOUtils.getSpotifyIsPremium()));
      assertEquals("2|Red Sand|Dune Riders||4:02|", texts(list.getAdapter().getView(1, null, list)));
      assertEquals("spotify:track:trTidewater", player.getCurrentTrack().getTrackUrl());
      await(() -> player.getPlayerStatus() == 1);
      assertEquals(AudioPlayerButton.State.Pause, buttonState());
      assertEquals("Tidewater|Crystal Harbour|3:05|", texts(view(R.id.audioplayer_current_track_zone_track_infos)));
      // Playing in Spotify's player needs no further login activity.
      assertNull(shadowOf(activity).getNextStartedActivityForResult());

      idle(60);
      View button = view(R.id.audioplayer_current_track_zone_player_button);
      // Pausing after 60 s; the 600 s that follow must leave the same track current, so a paused
      // track does not run out.
      button.performClick();
      assertEquals(AudioPlayerButton.State.Play, buttonState());
      idle(600);
      assertEquals("Tidewater", player.getCurrentTrack().getTrackName());
      // Resuming from here: the rest of the 3:05 is counted from this click.
      button.performClick();
      idle(0);
      assertEquals(AudioPlayerButton.State.Pause, buttonState());
      // The 124 to 125 s left of its 3:05 (it started within the second of the sync), then the next track.
      idle(123);
      assertEquals("Tidewater", player.getCurrentTrack().getTrackName());
      idle(2);
      // The next track loads asynchronously, hence the await rather than a plain assertion.
      await(() -> player.getCurrentTrack().getTrackName().equals("Red Sand") && player.getPlayerStatus() == 1);
      assertEquals("Red Sand|Dune Riders|4:02|", texts(view(R.id.audioplayer_current_track_zone_track_infos)));
   }

   @Test
   public void spotifyTrackWithoutPreviewCannotBePlayedByAFreeUser() throws Exception {
      open(3);
      ListView list = spotifyPlaylistAs("code-ana");
      shadowOf(list).performItemClick(2); // Lift Off has no preview
      idle(1);
      assertEquals("This track cannot be played.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
      assertEquals(0, player.getPlayerStatus());
      assertEquals(AudioPlayerButton.State.Play, buttonState());
      // The failed play does not fall back to starting a login either.
      assertNull(shadowOf(activity).getNextStartedActivityForResult());
   }

   @Test
   public void spotifyRefusedSwapShowsErrorAndExpiredTokenIsRefreshed() throws Exception {
      open(3);
      // An unknown code fails the token exchange: an error toast appears and no access token is
      // stored, so pref returns "null".
      spotifyLogin("code-unknown");
      await(() -> ShadowToast.getLatestToast() != null);
      assertEquals("Something went wrong", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
      assertEquals("null", pref(GOUtils.getSpotifyAccessToken()));

      // The connect button starts a new login after the failure.
      view(R.id.audioplayer_streaming_service_button).performClick();
      spotifyLogin("code-ana");
      await(() -> view(R.id.top_sponsor_label).getVisibility() == View.VISIBLE);
      sync();
      String token = pref(GOUtils.getSpotifyAccessToken());
      // An hour later the token has expired; the screen refreshes it before loading the playlist.
      activity.getSharedPreferences("goevent", 0).edit().putLong(GOUtils.getSpotifyTokenExpiration(), System.currentTimeMillis() - 1).commit();
      open(3);
      // Reopening the screen with an expired token replaces the stored token before the sync,
      // without starting a login activity.
      await(() -> !pref(GOUtils.getSpotifyAccessToken()).equals(token));
      assertTrue(SpotifyUtils.isTokenValid(activity));
      sync();
      assertEquals(3, ((ListView) view(android.R.id.list)).getCount());
      assertNull(shadowOf(activity).getNextStartedActivityForResult());

      // Expired again; the user leaves the player before the refresh answers.
      activity.getSharedPreferences("goevent", 0).edit().putLong(GOUtils.getSpotifyTokenExpiration(), System.currentTimeMillis() - 1).commit();
      // Tasks started while entry 3 opens are captured instead of run, so the refresh is still
      // pending when entry 2 replaces the Spotify screen.
      List<Runnable> refresh = new ArrayList<>();
      ShadowPausedAsyncTask.overrideExecutor(refresh::add);
      open(3);
      ShadowPausedAsyncTask.overrideExecutor(null);
      open(2);
      // Running the captured refresh only after the user has left the screen must still leave a
      // valid token.
      refresh.forEach(Runnable::run);
      await(() -> SpotifyUtils.isTokenValid(activity));
   }

   @Test
   public void currentTrackIsSharedOnFacebook() throws Exception {
      open(2);
      sync();
      // Sharing a SoundCloud track starts a one-fragment activity; building it opens a dialog
      // whose WebView loads the share URL. That URL must carry the current track's artwork, link,
      // name and artist, URL-encoded.
      view(R.id.audioplayer_current_track_zone_action_bar_sharing).performClick();
      Robolectric.buildActivity(GOOneFragmentActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
      WebView feed = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
      String url = shadowOf(feed).getLastLoadedUrl();
      assertTrue(url, url.contains("?app_id=YOUR_FACEBOOK_APP_ID&picture=http%3A%2F%2Fapi.soundcloud.com%2Fartworks%2F101-t300x300.png"
            + "&link=https%3A%2F%2Fsoundcloud.com%2Fcrystalharbour%2Ftidewater&name=Tidewater&caption=Crystal%20Harbour&"));
   }

   @Test
   public void failingTrackOrStreamShowsErrorAndStops() throws Exception {
      open(2);
      sync();
      ListView list = (ListView) view(android.R.id.list);
      // Row 3's stream is not accepted as audio by isAudio, so playing it fails with a toast and
      // the list stays shown.
      shadowOf(list).performItemClick(3);
      idle(1);
      assertEquals("This track cannot be played.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
      assertEquals(0, player.getPlayerStatus());
      assertEquals(AudioPlayerButton.State.Play, buttonState());
      assertEquals(View.VISIBLE, list.getVisibility());

      // The radio's stream breaks off: the screen shows the error in place of the player.
      ShadowMediaPlayer.addException(DataSource.toDataSource(RADIO), new IOException("connection reset"));
      // With the exception registered, setting the radio's source throws, and the screen swaps the
      // player for its error view.
      open(1);
      idle(1);
      assertEquals(0, player.getPlayerStatus());
      assertEquals(View.VISIBLE, view(R.id.audioplayer_error).getVisibility());
   }

   @Test
   public void radioPlaysStopsAndIsShared() throws Exception {
      open(1);
      // The radio starts on opening; one second of looper time lets playback begin.
      idle(1);
      assertEquals(1, player.getPlayerStatus());
      assertEquals(RADIO, player.getCurrentTrack().getTrackUrl());
      // A live stream offers Stop instead of Pause; stopping sets the status to 0, and a second
      // click restarts the stream.
      assertEquals(AudioPlayerButton.State.Stop, buttonState());
      view(R.id.audioplayer_current_track_zone_player_button).performClick();
      assertEquals(0, player.getPlayerStatus());
      assertEquals(AudioPlayerButton.State.Play, buttonState());
      view(R.id.audioplayer_current_track_zone_player_button).performClick();
      idle(1);
      assertEquals(1, player.getPlayerStatus());

      TextView share = (TextView) view(R.id.audioplayer_current_track_zone_action_bar_sharing);
      assertEquals("Share the radio", share.getText().toString());
      // Radio sharing starts GCOneFragmentActivity hosting FacebookShareFragment, with the share
      // name and link passed in the arguments bundle.
      share.performClick();
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(FacebookShareFragment.class, intent.getSerializableExtra(GCOneFragmentActivity.EXTRA_CLASS));
      Bundle args = intent.getBundleExtra(GCOneFragmentActivity.EXTRA_ARGS);
      assertEquals("I am listening to the Festival 2016 radio!", args.getString("name"));
      assertEquals(RADIO, args.getString("link"));
   }
}
