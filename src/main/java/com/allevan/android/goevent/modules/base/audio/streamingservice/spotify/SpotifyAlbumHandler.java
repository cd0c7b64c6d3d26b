/*
 * Parses a Spotify album JSON object into track items through SpotifyUtils.computeJSONAlbum. It
 * passes along the premium flag held by SpotifyHandler, and a JSONException becomes a
 * GCHandlerException.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

import com.allevan.android.goevent.gcframework.util.GCHandlerException;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyAlbumHandler extends SpotifyHandler
{
	public SpotifyAlbumHandler(boolean pIsPremium)
	{
		super(pIsPremium);
	}

	/**
	 * Each call builds and returns a new list, and the handler keeps no state other than the
	 * premium flag.
	 */
	public ArrayList<GOAudioTrackItem> parseAndGet(String pURL, String pJSON) throws GCHandlerException
	{
		final ArrayList<GOAudioTrackItem> trackItems = new ArrayList<GOAudioTrackItem>();

		try
		{
			final JSONObject jsonObject = new JSONObject(pJSON);
			SpotifyUtils.computeJSONAlbum(pURL, jsonObject, trackItems, isUserPremium());
		}
		catch (JSONException e)
		{
			throw new GCHandlerException("Unable to parse JSON stream", e);
		}

		return trackItems;
	}
}
