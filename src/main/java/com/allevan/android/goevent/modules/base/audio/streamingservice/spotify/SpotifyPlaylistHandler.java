/*
 * Parses a Spotify playlist JSON object into track items through SpotifyUtils.computeJSONPlaylist.
 * It forwards the premium flag given at construction, and a JSONException becomes a
 * GCHandlerException.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

import com.allevan.android.goevent.gcframework.util.GCHandlerException;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyPlaylistHandler extends SpotifyHandler
{
	/**
	 * Instantiates a new spotify playlist handler.
	 *
	 * @param pIsPremium the p premium
	 */
	public SpotifyPlaylistHandler(boolean pIsPremium)
	{
		super(pIsPremium);
	}

	/**
	 * SpotifyService reaches this only for playlist URLs, and that request is the one sent with a
	 * Bearer token.
	 */
	public ArrayList<GOAudioTrackItem> parseAndGet(String pURL, String pJSON) throws GCHandlerException
	{
		final ArrayList<GOAudioTrackItem> trackItems = new ArrayList<GOAudioTrackItem>();

		try
		{
			final JSONObject jsonObject = new JSONObject(pJSON);
			SpotifyUtils.computeJSONPlaylist(pURL, jsonObject, trackItems, isUserPremium());
		}
		catch (JSONException e)
		{
			throw new GCHandlerException("Unable to parse JSON stream", e);
		}

		return trackItems;
	}
}
