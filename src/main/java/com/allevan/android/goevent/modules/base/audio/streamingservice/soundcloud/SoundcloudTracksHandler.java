/*
 * Parses a top-level JSON array of SoundCloud tracks into track items, in array order.
 * SoundcloudService uses it when the URL is neither a playlist nor a single track.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.soundcloud;

import android.content.Context;

import com.allevan.android.goevent.gcframework.util.GCHandlerException;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SoundcloudTracksHandler
{
	public SoundcloudTracksHandler()
	{
	}

	public ArrayList<GOAudioTrackItem> parseAndGet(String pURL, String pJSON, Context pContext) throws GCHandlerException
	{
		final ArrayList<GOAudioTrackItem> trackItems = new ArrayList<GOAudioTrackItem>();

		try
		{
			// The body must be a JSON array, and an object here throws JSONException. Each element
			// is cast to JSONObject, so a non-object element throws ClassCastException, which this
			// catch does not handle.
			final JSONArray trackArray = new JSONArray(pJSON);
			SoundcloudUtils.computeJSONTracks(pURL, trackArray, trackItems, pContext);
		}
		catch (JSONException e)
		{
			throw new GCHandlerException("Unable to parse JSON stream", e);
		}

		return trackItems;
	}
}
