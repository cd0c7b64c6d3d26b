package com.allevan.android.goevent.modules.base.audio.streamingservice.soundcloud;

import android.content.Context;
import android.text.TextUtils;

import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three patterns do not overlap: after the host, a profile has one path segment, a track two,
 * and a playlist three with "sets" second. matches() needs the whole string, so a URL with an
 * extra segment matches none of them.
 */
public class SoundcloudUtils
{
	/** The pattern defining a playlist URL. */
	private static final Pattern playlistPattern = Pattern.compile(".*soundcloud.com/[^/]+/sets/[^/]+[/]?");

	/** The pattern defining a profile URL. */
	private static final Pattern profilePattern = Pattern.compile(".*soundcloud.com/[^/]+[/]?");

	/** The pattern defining a One Track URL. */
	private static final Pattern oneTrackPattern = Pattern.compile(".*soundcloud.com/[^/]+/[^/]+[/]?");
	
	/**
	 * Is playlist url.
	 *
	 * @param pURL the url for Soundcloud api
	 * @return true, if is playlist url
	 */
	public static boolean isPlaylistUrl(String pURL)
	{
		return playlistPattern.matcher(pURL).matches();
	}

	/**
	 * Is profile url.
	 *
	 * @param pURL the url for Soundcloud api
	 * @return true, if is profile url
	 */
	public static boolean isProfileUrl(String pURL)
	{
		return profilePattern.matcher(pURL).matches();
	}

	/**
	 * Is oneTrack url.
	 *
	 * @param pURL the url for Soundcloud api
	 * @return true, if is oneTrack url
	 */
	public static boolean isOneTrackUrl(String pURL)
	{
		return oneTrackPattern.matcher(pURL).matches();
	}

	/**
	 * Ensure the url point to a /tracks.
	 *
	 * @param pURL the p url
	 * @return the string
	 */
	public static String ensureTracksUrl(String pURL)
	{
		if (profilePattern.matcher(pURL).matches())
		{
			if (!pURL.endsWith("/"))
				pURL += "/";

			pURL += "tracks";
		}

		return pURL;
	}

	/**
	 * Resolve url.
	 *
	 * @param pURL the url for Soundcloud api
	 * @param pContext the p context
	 * @return the string
	 */
	public static String resolveUrl(String pURL, Context pContext)
	{
		// %2$s places the URL first in the output while client_id takes argument 1. The client_id
		// comes from the same text entry that is appended to stream URLs below.
		return String.format(Locale.US, "http://api.soundcloud.com/resolve.json?url=%2$s&client_id=%1$s",
			GOTextManager.from(pContext).getString(100002), pURL);
	}

	/**
	 * This function parse JSON tracks and create an array of Track item.
	 *
	 * @param pURL the p url
	 * @param pTracks the array of JSON tracks
	 * @param valuesArray the track item array result
	 * @param pContext the p context
	 * @throws JSONException the jSON exception
	 */
	public static final void computeJSONTracks(String pURL, JSONArray pTracks, ArrayList<GOAudioTrackItem> valuesArray, Context pContext) throws JSONException
	{
		for (int i = 0; i < pTracks.length(); i++)
		{
			// Each element must be a JSON object, otherwise the cast throws ClassCastException
			// rather than JSONException.
			final JSONObject childObject = (JSONObject) pTracks.get(i);
			computeJSONTrack(pURL, childObject, valuesArray, pContext);
		}
	}

	/**
	 * This function create a track Item object.
	 *
	 * @param pURL the p url
	 * @param pJSONObject the tracks of JSON object
	 * @param valuesArray the track item array result
	 * @param pContext the p context
	 * @throws JSONException the jSON exception
	 */
	public static final void computeJSONTrack(String pURL, JSONObject pJSONObject, ArrayList<GOAudioTrackItem> valuesArray, Context pContext) throws JSONException
	{
		// isNull is true for a missing key or a JSON null. Tracks without any one of these three
		// are skipped silently, so the list can end up shorter than the input, or empty.
		if (pJSONObject.isNull(JSONNodes.TITLE) || pJSONObject.isNull(JSONNodes.PERMALINK_URL) || pJSONObject.isNull(JSONNodes.STREAM_URL))
			return;

		final JSONObject user;
		if (!pJSONObject.isNull(JSONNodes.USER))
			user = pJSONObject.getJSONObject(JSONNodes.USER);
		else
			user = null;

		final GOAudioTrackItem trackItem = new GOAudioTrackItem(GOAudioConstants.AudioType.AudioTypeSoundcloud, pURL);
		trackItem.setTrackName(pJSONObject.getString(JSONNodes.TITLE));
		trackItem.setShareURL(pJSONObject.getString(JSONNodes.PERMALINK_URL));

		// The query string is appended with "?", so stream_url is taken to carry no query of its
		// own.
		final String trackURL = pJSONObject.getString(JSONNodes.STREAM_URL)  + "?client_id=" + GOTextManager.from(pContext).getString(100002);
		trackItem.setTrackUrl(trackURL);

		// A user object without a username throws JSONException and fails the whole parse.
		if (user != null)
			trackItem.setArtistName(user.getString(JSONNodes.USERNAME));

		if (!pJSONObject.isNull(JSONNodes.THUMBNAIL_URL))
		{
			String tracknThumbnail = pJSONObject.getString(JSONNodes.THUMBNAIL_URL);
			if (!TextUtils.isEmpty(tracknThumbnail))
			{
				trackItem.setAlbumThumbnailURL(tracknThumbnail);
				// Only the full-size image is rewritten: "x-large.jpg" becomes "x-t300x300.jpg",
				// while the thumbnail keeps the original. replaceAll changes every "-large"
				// occurrence.
				tracknThumbnail = tracknThumbnail.replaceAll("-large", "-t300x300");
				trackItem.setAlbumImageURL(tracknThumbnail);
			}
		}

		if (user != null && !user.isNull(JSONNodes.AVATAR_URL))
		{
			String artistThumbnail = user.getString(JSONNodes.AVATAR_URL);
			if (!TextUtils.isEmpty(artistThumbnail))
			{
				trackItem.setArtistThumbnailURL(artistThumbnail);
				// The avatar follows the same rule: the thumbnail keeps the original and the image
				// gets the 300x300 size.
				artistThumbnail = artistThumbnail.replaceAll("-large", "-t300x300");
				trackItem.setArtistImageURL(artistThumbnail);
			}
		}

		// A missing or null duration is stored as 0 rather than left unset.
		if (!pJSONObject.isNull(JSONNodes.DURATION))
			trackItem.setTrackDuration(pJSONObject.getLong(JSONNodes.DURATION));
		else
			trackItem.setTrackDuration(0L);

		// Add the track item to the array
		valuesArray.add(trackItem);
	}

	/**
	 * JSON nodes tags
	 */
	public interface JSONNodes
	{
		/** The Constant TITLE. */
		static final String TITLE = "title";

		/** The Constant AVATAR_URL. */
		static final String AVATAR_URL = "avatar_url";

		/** The Constant PERMALINK_URL. */
		static final String PERMALINK_URL = "permalink_url";

		/** The Constant STREAM_URL. */
		static final String STREAM_URL = "stream_url";

		/** The Constant THUMBNAIL_URL. */
		static final String THUMBNAIL_URL = "artwork_url";

		/** The Constant DURATION. */
		static final String DURATION = "duration";

		/** The Constant USERNAME. */
		static final String USERNAME = "username";

		/** The Constant USER. */
		static final String USER = "user";
	}
}
