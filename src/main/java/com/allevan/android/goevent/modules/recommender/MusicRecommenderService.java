/*
 * Serves three intent actions for the music recommender: fetching the user's Facebook likes
 * through the app's server, fetching the artists of the user's saved Spotify tracks, and posting
 * likes, favorites and Spotify artists to get recommendations that are saved through the user-data
 * content provider. Every handled action reports back through the ResultReceiver extra, with its
 * own result code and optional Bundle, or RESULT_CODE_FAIL when any exception is caught.
 * onHandleIntent sets the useFacebook field from each intent before dispatching, and
 * fetchRecommendations later reads it to pick the per-user endpoint.
 */
package com.allevan.android.goevent.modules.recommender;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.facebook.Session;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCSyncService;
import com.allevan.android.goevent.goframework.GOAccountService;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.provider.UserDataContract;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicRecommenderService extends GOAccountService {

	private static final String TAG = MusicRecommenderService.class
			.getSimpleName();

	/**
	 * Codes passed to ResultReceiver.send; a successful recommendations request sends
	 * RESULT_CODE_RECOMMENDATIONS_PARSING first and RESULT_CODE_RECOMMENDATIONS after the rows are
	 * stored.
	 */
	public static final int RESULT_CODE_FAIL = 0;
	public static final int RESULT_CODE_LIKES = 1;
	public static final int RESULT_CODE_RECOMMENDATIONS = 2;
	public static final int RESULT_CODE_RECOMMENDATIONS_PARSING = 3;
	public static final int RESULT_CODE_SPOTIFY_TRACK_ARTISTS = 4;

	public static final String EXTRA_SPOTIFY_TRACK_ARTISTS = "com.allevan.android.goevent.extra.SPOTIFY";

	public static final String ACTION_FETCH_FB_LIKES = "com.allevan.android.goevent.action.FETCH_FB_LIKES";

	public static final String EXTRA_USE_FACEBOOK = "com.allevan.android.goevent.extra.USE_FACEBOOK";

	public static final String RESULT_BUNDLE_LIKES = "com.allevan.android.goevent.result.LIKES";

	public static final String RESULT_BUNDLE_SPOTIFY_TRACK_ARTISTS = "com.allevan.android.goevent.result.SPOTIFY_TRACK_ARTISTS";

	public static final String ACTION_FETCH_RECOMMENDATIONS = "com.allevan.android.goevent.action.FETCH_RECOMMENDATIONS";

	public static final String ACTION_FETCH_SPOTIFY_TRACK_ARTISTS = "com.allevan.android.goevent.action.FETCH_SPOTIFY_TRACK_ARTISTS";

	public static final String EXTRA_LIKES = "com.allevan.android.goevent.extra.LIKES";

	public static final String EXTRA_FAVORITES = "com.allevan.android.goevent.extra.FAVORITES";

	public static final String EXTRA_USE_SPOTIFY = "com.allevan.android.goevent.extra.SPOTIFY";

	/**
	 * Instance state overwritten by every handled intent, so it only reflects the intent currently
	 * being processed.
	 */
	private boolean useFacebook = false;

	public static final String SPOTIFY_POST_PARAM_AUTHENTICATION = "Authorization";

	public static final String SPOTIFY_POST_PARAM_AUTHENTICATION_BEARER_FORMAT = "Bearer %s";

	public MusicRecommenderService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Without this receiver extra the intent is dropped silently: no login, no request and no
		// result.
		final ResultReceiver receiver = intent
				.getParcelableExtra("com.allevan.android.goevent.util.GCSyncService.STATUS_RECEIVER");

		if (receiver != null) {
			useFacebook = intent.getBooleanExtra(
					EXTRA_USE_FACEBOOK, false);

			// Runs before the action is dispatched, so a Spotify-only request with the Facebook
			// flag set still triggers the login.
			if (useFacebook) {
				// Make sure we are logged in on the GC server when Facebook is used.
				ensureFacebookLogin();
			}

			// An action matching none of the three constants sends nothing to the receiver.
			if (intent.getAction().equals(ACTION_FETCH_FB_LIKES)) {
				fetchFacebookLikes(receiver);
			} else if (intent.getAction().equals(ACTION_FETCH_RECOMMENDATIONS)) {
				// Absent extras are passed on as null, which buildRecommendationsData treats the
				// same as an empty array.
				String[] likes = (intent.hasExtra(EXTRA_LIKES)) ? intent
						.getStringArrayExtra(EXTRA_LIKES) : null;
				String[] favorites = (intent.hasExtra(EXTRA_FAVORITES)) ? intent
						.getStringArrayExtra(EXTRA_FAVORITES) : null;
				String[] spotifyTrackArtists = (intent.hasExtra(EXTRA_SPOTIFY_TRACK_ARTISTS)) ? intent
						.getStringArrayExtra(EXTRA_SPOTIFY_TRACK_ARTISTS)
						: null;

				fetchRecommendations(receiver, likes, favorites,
						spotifyTrackArtists);
			} else if (intent.getAction().equals(
					ACTION_FETCH_SPOTIFY_TRACK_ARTISTS)) {
				fetchSpotifyTrackArtists(receiver);
			}
		}
	}

	private void ensureFacebookLogin() {
		final Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// User is logged into Facebook: log in on the GC server as well.
			doGCLogin();
		}
	}

	/**
	 * Nothing is sent to the receiver when the user has no project id above zero. A missing
	 * Facebook session makes getAccessToken fail inside the try, so the receiver gets
	 * RESULT_CODE_FAIL.
	 */
	private void fetchFacebookLikes(final ResultReceiver receiver) {
		final GOAccountManager accountManager = GOAccountManager
				.from(MusicRecommenderService.this);

		if (accountManager.getUserProjectId() > 0) {
			try {
				// The data field is added with addEncoded, so the builder does not percent-encode
				// this JSON, unlike fetchRecommendations which uses add.
				String data = String
						.format(Locale.US, "{\"facebook_user\":{\"access_token\":\"%s\"}}",
								Session.getActiveSession().getAccessToken());

				FormEncodingBuilder formEncoding = new FormEncodingBuilder();
				addBasePostParams(formEncoding);
				formEncoding.addEncoded("data", data);

				Request request = new Request.Builder().url(String.format(Locale.US, GOWebServiceUtils.MR_FB_LIKES,
						accountManager.getUserProjectId())).post(formEncoding.build()).build();

				final OkHttpClient httpClient = getHttpClient();
				Response httpResponse = httpClient.newCall(request).execute();

				// A non-2xx reply closes the body to release the connection, then throws so the
				// catch block reports RESULT_CODE_FAIL.
				if (!httpResponse.isSuccessful()) {
					httpResponse.body().close();
					throw new RuntimeException("Http error " + httpResponse.code() + " " + httpResponse.message());
				}

				final String jsonResponse = httpResponse.body().string();

				final String[] likes = parseFacebookLikes(jsonResponse);

				final Bundle b = new Bundle();
				b.putStringArray(RESULT_BUNDLE_LIKES, likes);

				receiver.send(RESULT_CODE_LIKES, b);

				Log.i(TAG, jsonResponse);
			} catch (final Exception e) {
				Log.e(TAG, "Error while fetching likes", e);
				receiver.send(RESULT_CODE_FAIL, null);
			}
		}
	}

	/**
	 * Reads the Spotify access token from shared preferences and requests the saved tracks in four
	 * pages of 50, at offsets 0, 50, 100 and 150, so at most 200 tracks are read. Any failed page
	 * aborts the whole fetch with RESULT_CODE_FAIL, and no partial list is sent.
	 */
	private void fetchSpotifyTrackArtists(final ResultReceiver receiver) {
		try {
			final ArrayList<String> artists = new ArrayList<String>();

			final SharedPreferences settings = getSharedPreferences(GOUtils.SHARED_PREFS,
					Context.MODE_PRIVATE);
			final String accessToken = settings.getString(
					GOUtils.getSpotifyAccessToken(), "");
			final OkHttpClient httpClient = GCSyncService.getHttpClient(this);

			// All four requests are made even when an earlier page came back short.
			for (int i = 0; i < 4; i++) {
				String urlFormat = "https://api.spotify.com/v1/me/tracks?limit=50&offset=%d";

				Request spotifyRequest = new Request.Builder()
						.url(String.format(urlFormat, i * 50))
						.addHeader(SPOTIFY_POST_PARAM_AUTHENTICATION,
								String.format(SPOTIFY_POST_PARAM_AUTHENTICATION_BEARER_FORMAT, accessToken))
						.build();

				final Response spotifyResponse = httpClient.newCall(spotifyRequest).execute();

				if (!spotifyResponse.isSuccessful()) {
					spotifyResponse.body().close();
					throw new RuntimeException("Http error " + spotifyResponse.code() + " " + spotifyResponse.message());
				}
				final String spotifyJsonResponse = spotifyResponse.body().string();

				artists.addAll(parseSpotifyTrackArtists(spotifyJsonResponse));
			}

			final String[] artistsArray = artists.toArray(new String[artists
					.size()]);
			// Reports how many artist names were collected; a track with two artists adds two, and
			// repeated artists are not merged.
			GOMetricsManager
					.from(this)
					.sendEvent(
							"partner",
							"spotify_fetched_artist_count",
							String.valueOf(artistsArray.length), null);

			final Bundle b = new Bundle();
			b.putStringArray(RESULT_BUNDLE_SPOTIFY_TRACK_ARTISTS, artistsArray);

			receiver.send(RESULT_CODE_SPOTIFY_TRACK_ARTISTS, b);
		} catch (final Exception e) {
			Log.e(TAG, "Error while fetching spotify track artists", e);
			receiver.send(RESULT_CODE_FAIL, null);
		}
	}

	/**
	 * Expects a facebook_likes array of objects carrying a name; a missing key or field throws
	 * JSONException, which the caller turns into RESULT_CODE_FAIL.
	 */
	private String[] parseFacebookLikes(final String jsonString)
			throws JSONException {
		final JSONObject facebookResponse = new JSONObject(jsonString);
		final JSONArray jsonArray = facebookResponse
				.getJSONArray("facebook_likes");
		final int size = jsonArray.length();

		final String[] likes = new String[size];

		for (int i = 0; i < size; i++) {
			final JSONObject obj = jsonArray.getJSONObject(i);
			likes[i] = obj.getString("name");
		}

		return likes;
	}

	/**
	 * Flattens items[].track.artists[].name into one list in response order, keeping duplicates.
	 */
	private ArrayList<String> parseSpotifyTrackArtists(final String jsonString)
			throws JSONException {
		final ArrayList<String> artists = new ArrayList<String>();

		final JSONObject spotifyResponse = new JSONObject(jsonString);
		final JSONArray spotifyItemsArray = spotifyResponse
				.getJSONArray("items");
		for (int i = 0; i < spotifyItemsArray.length(); i++) {
			final JSONObject spotifyItemObject = spotifyItemsArray
					.getJSONObject(i);
			final JSONObject trackObject = spotifyItemObject
					.getJSONObject("track");
			final JSONArray artistsArray = trackObject.getJSONArray("artists");

			for (int j = 0; j < artistsArray.length(); j++) {
				final JSONObject artistObj = artistsArray.getJSONObject(j);
				artists.add(artistObj.getString("name"));
			}
		}

		return artists;
	}

	/**
	 * Posts the combined likes, favorites and Spotify artists, stores the returned
	 * recommendations, and marks in shared preferences that results exist.
	 */
	private void fetchRecommendations(final ResultReceiver receiver,
			String[] facebookLikes, String[] favorites, String[] spotifyArtists) {
		final GOAccountManager accountManager = GOAccountManager
				.from(MusicRecommenderService.this);
		final int projectId = accountManager.getUserProjectId();

		String url = GOWebServiceUtils.MR_RECOMMENDATIONS;
		final FormEncodingBuilder formEncoding =  new FormEncodingBuilder();

		// With Facebook in use and a project id above zero, the per-user URL is formatted with
		// that id and the base params are added; otherwise the generic URL gets only the data
		// field.
		if (useFacebook && projectId > 0) {
			url = String.format(Locale.US, GOWebServiceUtils.MR_USER_RECOMMENDATIONS, projectId);
			addBasePostParams(formEncoding);
		}

		try {
			final String data = buildRecommendationsData(facebookLikes, favorites, spotifyArtists);
			formEncoding.add("data", data);

			Request request = new Request.Builder().url(url).post(formEncoding.build()).build();

			final OkHttpClient httpClient = getHttpClient();
			final Response httpResponse = httpClient.newCall(request).execute();

			if (!httpResponse.isSuccessful()) {
				httpResponse.body().close();
				throw new RuntimeException("Http error " + httpResponse.code() + " " + httpResponse.message());
			}

			// Sent before the body is read and stored, so a parse or storage error afterwards
			// leaves the receiver with this code followed by RESULT_CODE_FAIL.
			receiver.send(RESULT_CODE_RECOMMENDATIONS_PARSING, null);

			final String jsonResponse = httpResponse.body().string();

			// A reply with zero recommendations still clears the stored rows but leaves the
			// has-results flag as it was.
			final int recommendationsStored = storeRecommendations(jsonResponse);
			if (recommendationsStored > 0) {
				// Store that we have recommendations.
				final SharedPreferences settings = getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
				settings.edit().putBoolean(GOUtils.getMusicRecommenderHasResults(), true).commit();
			}

			receiver.send(RESULT_CODE_RECOMMENDATIONS, null);

			Log.i(TAG, jsonResponse);
		} catch (final Exception e) {
			Log.e(TAG, "Error while fetching recommendations", e);
			receiver.send(RESULT_CODE_FAIL, null);
		}
	}

	/**
	 * Spotify artists are appended to the same array as the Facebook likes, so the server receives
	 * one merged name list, and the second put replaces the key with that same array. Example:
	 * likes {"A"}, favorites {"7"} and artists {"B","C"} give facebook_likes
	 * [{name:A},{name:B},{name:C}] and favorites [{type:ARTIST,id:7}]. Favorites must be decimal
	 * integers: Integer.parseInt throws NumberFormatException otherwise, which
	 * fetchRecommendations reports as RESULT_CODE_FAIL.
	 */
	private String buildRecommendationsData(String[] facebookLikes, String[] favorites, String[] spotifyArtists) throws JSONException {
		final JSONObject data = new JSONObject();
		final JSONArray facebookLikesArray = new JSONArray();

		if (facebookLikes != null && facebookLikes.length > 0) {
			for (String like : facebookLikes) {
				facebookLikesArray.put(new JSONObject().put("name", like));
			}
		}

		data.put("facebook_likes", facebookLikesArray);

		final JSONArray favoritesArray = new JSONArray();
		if (favorites != null && favorites.length > 0) {
			for (final String favorite : favorites) {
				favoritesArray.put(new JSONObject().put("type", GOUtils.BaseType.ARTIST).put("id", Integer.parseInt(favorite)));
			}
		}

		data.put("favorites", favoritesArray);

		if (spotifyArtists != null && spotifyArtists.length > 0) {
			for (final String artist : spotifyArtists) {
				facebookLikesArray.put(new JSONObject().put("name", artist));
			}
		}

		data.put("facebook_likes", facebookLikesArray);

		return data.toString();
	}

	/**
	 * Builds every recommendation row and its from rows before touching the provider, so a JSON
	 * error thrown while parsing leaves the existing stored recommendations intact. Returns the
	 * number of recommendation rows inserted.
	 */
	private int storeRecommendations(final String jsonString)
			throws JSONException {
		final JSONObject response = new JSONObject(jsonString);
		final JSONArray recommendations = response.getJSONArray("recommendations");
		final SQLiteDatabase db = GOSQLiteProvider.getInstance(this)
				.getDatabase();

		final int count = recommendations.length();

		final ArrayList<ContentValues> values = new ArrayList<ContentValues>(
				count);
		final List<ContentValues> rValues = new ArrayList<ContentValues>();

		for (int i = 0; i < count; i++) {
			final ContentValues valueLine = new ContentValues();

			final JSONObject object = recommendations.getJSONObject(i);
			final long id = object.getLong("id");
			final int type = object.getInt("type");

			valueLine.put("object_id", id);
			valueLine.put("type", type);

			valueLine.put("title",
					object.getString("title"));
			valueLine.put("score",
					object.getDouble("score"));
			valueLine.put(
					"perfect_match",
					(object.getBoolean("perfect_match")) ? 1 : 0);

			// Looks up the artist row whose _id equals the recommendation id, whatever its type;
			// without a match the photo_suffix column is simply left out of the row.
			final Cursor photoSuffixCursor = GCSQLiteUtils.rawQuery(db, String
					.format(Locale.US,
							"SELECT Artists.photo_suffix AS PhotoSuffix FROM Artists WHERE Artists._id = %1$s", id));
			if (photoSuffixCursor != null) {
				if (photoSuffixCursor.moveToFirst()) {
					valueLine.put("photo_suffix", GCCursor
							.getString(photoSuffixCursor,
									"PhotoSuffix"));
				}
				photoSuffixCursor.close();
			}

			final JSONArray froms = object.getJSONArray("from");
			// At most three origins are kept per recommendation: five entries store three, two
			// entries store two.
			final int countFroms = Math.min(3, froms.length());
			for (int j = 0; j < countFroms; j++) {
				final ContentValues rValueLine = new ContentValues();
				final JSONObject rObject = froms.getJSONObject(j);

				rValueLine.put("title",
						rObject.getString("title"));
				final String origin = rObject.getString("origin");
				rValueLine.put("origin", origin);

				// Only origins from favorites carry an id and type; other origins store just their
				// title and origin.
				if (origin.equals("favorites")) {
					rValueLine.put("id",
							rObject.getLong("id"));
					rValueLine.put("type",
							rObject.getInt("type"));
				}

				// recommended_id plus recommended_type tie each from row to its recommendation
				// row.
				rValueLine.put("recommended_id",
						id);
				rValueLine.put("recommended_type",
						type);

				rValues.add(rValueLine);
			}

			values.add(valueLine);
		}

		// Both tables are cleared and refilled on every successful fetch, so stored
		// recommendations are replaced wholesale; the from rows are deleted before their
		// recommendations and inserted after them.
		getContentResolver().delete(
				UserDataContract.RecommendationsFroms.CONTENT_URI, null, null);

		getContentResolver().delete(
				UserDataContract.Recommendations.CONTENT_URI, null, null);

		getContentResolver().bulkInsert(
				UserDataContract.Recommendations.CONTENT_URI,
				values.toArray(new ContentValues[values.size()]));

		getContentResolver().bulkInsert(
				UserDataContract.RecommendationsFroms.CONTENT_URI,
				rValues.toArray(new ContentValues[rValues.size()]));

		return values.size();
	}
}
