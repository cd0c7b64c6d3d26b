/*
 * Maps an AudioType to the parts of its streaming service that the player needs: logo, button
 * text, login check, login click handler and playlist service. Each method tests the type on its
 * own, so a new service type has to be added to every one of them. Other types get null, 0 or
 * "connected".
 */
package com.allevan.android.goevent.modules.base.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.allevan.android.goevent.goframework.audio.GOAudioConstants.AudioType;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.modules.base.audio.streamingservice.soundcloud.SoundcloudService;
import com.allevan.android.goevent.modules.base.audio.streamingservice.spotify.SpotifyService;
import com.allevan.android.goevent.modules.base.audio.streamingservice.spotify.SpotifyServiceOnClickConnectListener;
import com.allevan.android.goevent.modules.base.audio.streamingservice.spotify.SpotifyUtils;

/** What the player needs to know of each audio type's streaming service. Only Spotify has a login. */
public class AudioUtils {

   /** The service's logo, or null for types without a branded service. */
   public static Drawable getStreamingServiceImageId(Context context, AudioType type) {
      return type == AudioType.AudioTypeSpotify ? GOImageManager.from(context).getDesignDrawable("spotify_logo_white") : null;
   }

   /** The text id of the service's login button (0 without one). */
   public static int getStreamingServiceTextId(AudioType type) {
      return type == AudioType.AudioTypeSpotify ? 110020 : 0;
   }

   public static boolean isStreamingServiceConnected(Context context, AudioType type) {
      // Types other than Spotify need no login and always count as connected. Spotify counts as
      // connected while its token is valid or can be refreshed.
      return type != AudioType.AudioTypeSpotify || SpotifyUtils.isTokenValid(context) || SpotifyUtils.canRefreshToken(context);
   }

   /** Opens the service's login; the result comes back through the activity's onActivityResult. */
   public static View.OnClickListener getStreamingServiceListener(Activity activity, AudioType type, AudioServiceConnectionListener listener) {
      return type == AudioType.AudioTypeSpotify ? new SpotifyServiceOnClickConnectListener(activity) : null;
   }

   /** The service that turns the URL into tracks, or null for types played as they are. */
   public static Intent getSyncingIntent(Context context, AudioType type, String url) {
      // Spotify and Soundcloud URLs are resolved by their playlist services. The intent carries
      // only EXTRA_URL, so the caller must add the status receiver that
      // AbstractAudioPlaylistService reports to.
      final Class<?> service;
      if (type == AudioType.AudioTypeSpotify) {
         service = SpotifyService.class;
      } else if (type == AudioType.AudioTypeSoundcloud) {
         service = SoundcloudService.class;
      } else {
         return null;
      }
      return new Intent(context, service).putExtra(AbstractAudioPlaylistService.EXTRA_URL, url);
   }
}
