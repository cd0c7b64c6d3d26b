package com.allevan.android.goevent.modules.base.audio.streamingservice.soundcloud;

import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.modules.base.audio.AbstractAudioPlaylistService;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

public class SoundcloudService extends AbstractAudioPlaylistService
{
	private final static String TAG = SoundcloudService.class.getSimpleName();

	/** Intent extra key holding the URL to load. */
	public static final String EXTRA_URL = "com.allevan.android.goevent.service.URL";

	public SoundcloudService()
	{
		super(TAG);
	}

	@Override
	public ArrayList<GOAudioTrackItem> getGCAudioTrackItems(String pURL) throws Exception
	{
		ArrayList<GOAudioTrackItem> result;

		final String tracksURL = SoundcloudUtils.ensureTracksUrl(pURL);
		final Request request = new Request.Builder().url(SoundcloudUtils.resolveUrl(tracksURL, getApplicationContext())).build();
		final Response response = getHttpClient().newCall(request).execute();
		// Any non-2xx status closes the body unread and aborts with a RuntimeException carrying
		// the code and message.
		if (!response.isSuccessful()) {
			response.body().close();
			throw new RuntimeException("Http error " + response.code() + " " + response.message());
		}

		final String resultString = response.body().string();

		// Dispatch tests the caller's URL, not tracksURL. Anything that is neither a set nor a
		// single track, profiles included, must resolve to a JSON array.
		if (SoundcloudUtils.isPlaylistUrl(pURL))
			// we are dealing with playlist
			result = new SoundcloudSetsHandler().parseAndGet(pURL, resultString, getApplicationContext());
		else if (SoundcloudUtils.isOneTrackUrl(pURL))
			// we are dealing with a single track
			result = new SoundcloudOneTrackHandler().parseAndGet(pURL, resultString, getApplicationContext());
		else
			// we are dealing with a tracks list
			// so actually a profile url
			result = new SoundcloudTracksHandler().parseAndGet(pURL, resultString, getApplicationContext());

		return result;
	}
}
