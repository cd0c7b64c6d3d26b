/*
 * Parses a Spotify artist JSON object into track items through SpotifyUtils.computeJSONArtist. It
 * forwards the premium flag from SpotifyHandler, and a JSONException becomes a GCHandlerException.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

import com.allevan.android.goevent.gcframework.util.GCHandlerException;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyArtistHandler extends SpotifyHandler
{
	public SpotifyArtistHandler(boolean pIsPremium)
	{
		super(pIsPremium);
	}

	/**
	 * Each call returns a new list, and the only state shared between calls is the premium flag.
	 */
	public ArrayList<GOAudioTrackItem> parseAndGet(String pURL, String pJSON) throws GCHandlerException
	{
		final ArrayList<GOAudioTrackItem> trackItems = new ArrayList<GOAudioTrackItem>();

		try
		{
			final JSONObject jsonObject = new JSONObject(pJSON);
			SpotifyUtils.computeJSONArtist(pURL, jsonObject, trackItems, isUserPremium());
		}
		catch (JSONException e)
		{
			throw new GCHandlerException("Unable to parse JSON stream", e);
		}

		return trackItems;
	}
}
