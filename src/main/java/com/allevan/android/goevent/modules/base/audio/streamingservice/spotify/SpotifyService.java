/*
 * Fetches Spotify JSON for a URL and picks an album, track, artist or playlist handler by matching
 * the original URL. It returns the parsed track items and throws when there are none.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.modules.base.audio.AbstractAudioPlaylistService;
import com.allevan.android.goevent.modules.base.audio.AudioPlayerException;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

public class SpotifyService extends AbstractAudioPlaylistService
{
	private final static String TAG = SpotifyService.class.getSimpleName();

	/**
	 * Instantiates a new spotify service.
	 */
	public SpotifyService()
	{
		super(TAG);
	}

	@Override
	public ArrayList<GOAudioTrackItem> getGCAudioTrackItems(String pURL) throws Exception
	{
		ArrayList<GOAudioTrackItem> result;

		final String requestURL = SpotifyUtils.computeUrl(pURL, getApplicationContext());
		final Request.Builder builder = new Request.Builder().url(requestURL);
		// Only playlist requests carry an Authorization header, with a bearer token taken from
		// SpotifyUtils.getToken.
		if (SpotifyUtils.isPlaylistUrl(pURL))
			builder.addHeader("Authorization", String.format("Bearer %s", SpotifyUtils.getToken(this)));

		final Response response = getHttpClient().newCall(builder.build()).execute();
		// A non-2xx status closes the body unread and throws.
		if (!response.isSuccessful()) {
			response.body().close();
			throw new RuntimeException("Http error " + response.code() + " " + response.message());
		}

		// string() reads the whole body into memory before parsing.
		final String resultString = response.body().string();

		// Checks run in this order and the first match wins. A URL that matches none of them gives
		// an empty list, which the check below turns into an AudioPlayerException.
		if (SpotifyUtils.isAlbumUrl(pURL))
			result = new SpotifyAlbumHandler(SpotifyUtils.isUserPremium(this)).parseAndGet(pURL, resultString);
		else if (SpotifyUtils.isTrackUrl(pURL))
			result = new SpotifyTrackHandler(SpotifyUtils.isUserPremium(this)).parseAndGet(pURL, resultString);
		else if (SpotifyUtils.isArtistUrl(pURL))
			result = new SpotifyArtistHandler(SpotifyUtils.isUserPremium(this)).parseAndGet(pURL, resultString);
		else if (SpotifyUtils.isPlaylistUrl(pURL))
			result = new SpotifyPlaylistHandler(SpotifyUtils.isUserPremium(this)).parseAndGet(pURL, resultString);
		else
			result = new ArrayList<GOAudioTrackItem>();

		// A null or empty result throws AudioPlayerException with code 0 and two text resources,
		// 112 and 101108.
		if (result == null || result.size() == 0)
			throw new AudioPlayerException("No tracks available", 0, GOTextManager.from(this).getString(112), GOTextManager.from(this).getString(101108));

		return result;
	}
}
