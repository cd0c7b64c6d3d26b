/*
 * Parses a Spotify track JSON object into track items through SpotifyUtils.computeJSONTrack. It
 * forwards the premium flag held by SpotifyHandler, and a JSONException becomes a
 * GCHandlerException.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

import com.allevan.android.goevent.gcframework.util.GCHandlerException;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyTrackHandler extends SpotifyHandler
{
	/**
	 * Instantiates a new spotify track handler.
	 *
	 * @param pIsPremium the user premium information
	 */
	public SpotifyTrackHandler(boolean pIsPremium)
	{
		super(pIsPremium);
	}

	/**
	 * The returned list is new on each call, and its size depends on what computeJSONTrack adds
	 * for this JSON.
	 */
	public ArrayList<GOAudioTrackItem> parseAndGet(String pURL, String pJSON) throws GCHandlerException
	{
		final ArrayList<GOAudioTrackItem> trackItems = new ArrayList<GOAudioTrackItem>();

		try
		{
			final JSONObject jsonObject = new JSONObject(pJSON);
			SpotifyUtils.computeJSONTrack(pURL, jsonObject, trackItems, isUserPremium());
		}
		catch (JSONException e)
		{
			throw new GCHandlerException("Unable to parse JSON stream", e);
		}

		return trackItems;
	}
}
