/*
 * Parses the JSON text of one resolved SoundCloud track into a list of track items through
 * SoundcloudUtils.computeJSONTrack, and turns malformed JSON into a GCHandlerException.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.soundcloud;

import android.content.Context;

import com.allevan.android.goevent.gcframework.util.GCHandlerException;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundcloudOneTrackHandler
{
	public SoundcloudOneTrackHandler()
	{
	}

	public ArrayList<GOAudioTrackItem> parseAndGet(String pURL, String pJSON, Context pContext) throws GCHandlerException
	{
		final ArrayList<GOAudioTrackItem> trackItems = new ArrayList<GOAudioTrackItem>();

		try
		{
			JSONObject jsonObject = new JSONObject(pJSON);
			// No item is added when title, permalink_url or stream_url is null, so the returned
			// list can be empty.
			SoundcloudUtils.computeJSONTrack(pURL, jsonObject, trackItems, pContext);
		}
		catch (JSONException e)
		{
			throw new GCHandlerException("Unable to parse JSON stream", e);
		}

		return trackItems;
	}
}
