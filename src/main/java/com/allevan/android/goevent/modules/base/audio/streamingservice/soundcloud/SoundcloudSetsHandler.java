/*
 * Parses the JSON of a SoundCloud playlist object and turns each entry of its tracks array, in
 * array order, into a track item through SoundcloudUtils.computeJSONTracks.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.soundcloud;

import android.content.Context;

import com.allevan.android.goevent.gcframework.util.GCHandlerException;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundcloudSetsHandler
{
	private final String tracksKey;
	
	public SoundcloudSetsHandler()
	{
		tracksKey = "tracks";
	}

	public ArrayList<GOAudioTrackItem> parseAndGet(String pURL, String pJSON, Context pContext) throws GCHandlerException
	{
		final ArrayList<GOAudioTrackItem> trackItems = new ArrayList<GOAudioTrackItem>();

		try
		{
			final JSONObject playlistObject = new JSONObject(pJSON);
			// If the tracks key is missing, getJSONArray throws JSONException, which is rethrown
			// below as GCHandlerException. Entries without title, permalink_url or stream_url are
			// skipped, so the list can be shorter than the array.
			final JSONArray trackArray = playlistObject.getJSONArray(tracksKey);
			SoundcloudUtils.computeJSONTracks(pURL, trackArray, trackItems, pContext);
		}
		catch (JSONException e)
		{
			throw new GCHandlerException("Unable to parse JSON stream", e);
		}

		return trackItems;
	}
}
