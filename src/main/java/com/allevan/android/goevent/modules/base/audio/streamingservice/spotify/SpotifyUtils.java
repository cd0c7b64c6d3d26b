/*
 * Connects the app with Spotify: it signs the user in, keeps the OAuth tokens and profile flags in
 * the app's shared preferences, turns Spotify URIs into Web API URLs, and parses Web API JSON into
 * lists of GOAudioTrackItem. Sign-in runs login, then onLoginActivityResult from the activity's
 * result callback, which swaps the authorization code for tokens on one background task and then
 * reads the user profile on a second. The stored token, expiry and premium flag are read back by
 * isTokenValid, canRefreshToken, getToken and isUserPremium. The premium flag decides whether the
 * parsers keep full-track URIs or 30-second previews. One parser handles each response shape, and
 * all of them share computeOneTrack, computeOneAlbum and computeOneArtist.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOApps;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.optimus.optimusalive2011.R;

/**
 * Every member is static; all state lives in SharedPreferences under keys supplied by GOUtils.
 */
public class SpotifyUtils {

    // Arguments key
    public static final String NEED_SPOTIFY_LOGIN_ARG_KEY = "needLoginKey";
    /**
     * Drawable resource for a check mark, exposed for screens that show Spotify selection state.
     */
    public static final int CHECK_RES_ID = R.drawable.music_recommender_check;
    //OAuth
    public static final int SPOTIFY_LOGIN_REQUEST_CODE = 3;
    public static final int FOREGROUND_COLOR = Color.BLACK;
    public static final int BACKGROUND_COLOR = Color.WHITE;

    /**
     * Values 0, 1 and 2 are handed to SpotifyConnectionListener to say how a login attempt ended.
     */
    public static final int SPOTIFY_LOGIN_RESULT_CODE_FAIL = 0;
    public static final int SPOTIFY_LOGIN_RESULT_CODE_OK = 1;
    public static final int SPOTIFY_LOGIN_RESULT_CODE_DISMISS = 2;
    /**
     * Color names matching the BACKGROUND_COLOR and FOREGROUND_COLOR ints above.
     */
    public static final String BACKGROUND_COLOR_NAME = "white";
    public static final String FOREGROUND_COLOR_NAME = "black";
    /**
     * Permissions requested at login; streaming and user-read-private are what the profile and
     * playback code here rely on.
     */
    private static final String[] SCOPES = new String[]{"streaming", "user-library-read", "user-read-private", "playlist-modify-public"};
    /**
     * Format strings take the user id first, then the playlist id where there is one, and are
     * filled with String.format.
     */
    public static final String CREATE_PLAYLIST_URL = "https://api.spotify.com/v1/users/%s/playlists";
    public static final String REPLACE_PLAYLIST_TRACKS_URL = "https://api.spotify.com/v1/users/%s/playlists/%s/tracks";
    public static final String USER_PLAYLISTS_URL = "https://api.spotify.com/v1/users/%s/playlists?limit=50";
    public static final String ARTIST_URL = "https://api.spotify.com/v1/artists/%s/top-tracks?country=%s";
    public static final String SEARCH_ARTIST_URL = "https://api.spotify.com/v1/search?q=%s&type=artist&market=from_token";
    /**
     * Used only through matches(), so the whole string must fit; this one accepts both
     * spotify:user:<u>:playlist:<id> and spotify:playlist:<id>.
     */
    private static final Pattern PLAYLIST_PATTERN = Pattern.compile("(spotify:(user:.+:)?playlist:.+)");
    private static final Pattern TRACK_PATTERN = Pattern.compile("(spotify:track:.+)");
    private static final Pattern ALBUM_PATTERN = Pattern.compile("(spotify:album:.+)");
    private static final Pattern ARTIST_PATTERN = Pattern.compile("(spotify:artist:.+)");

    /**
     * A null argument throws NullPointerException from Matcher; callers must pass a string.
     */
    public static boolean isPlaylistUrl(String apiURL) {
        return PLAYLIST_PATTERN.matcher(apiURL).matches();
    }

    public static boolean isAlbumUrl(String apiURL) {
        return ALBUM_PATTERN.matcher(apiURL).matches();
    }

    public static boolean isTrackUrl(String apiURL) {
        return TRACK_PATTERN.matcher(apiURL).matches();
    }

    public static boolean isArtistUrl(String apiURL) {
        return ARTIST_PATTERN.matcher(apiURL).matches();
    }

    /**
     * Opens the URI in the Spotify app when it is installed; otherwise the intent points at the
     * app's store listing through the market scheme.
     */
    public static Intent buildSpotifyIntent(Context context, String spotifyUrl) {
        if (GOApps.isAppInstalled(context, "com.spotify.music")) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(spotifyUrl));
        } else {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.spotify.music"));
        }
    }

    /**
     * Splits on ':'. For "spotify:user:u1:playlist:p9" the parts are [spotify, user, u1, playlist,
     * p9], so listId = "u1" and ownId = "p9", which gives ".../users/u1/playlists/p9/tracks". For
     * "spotify:playlist:p9" or "spotify:album:a7", listId = "p9" or "a7"; the playlist gives
     * ".../playlists/p9/tracks". A URI that matches no pattern returns "".
     */
    public static String computeUrl(String url, Context context) {
        String listId = "";
        String ownId = "";

        String[] splittedUrl = url.split(":");
        if (splittedUrl.length >= 3) {
            listId = splittedUrl[2];
        }
        if (splittedUrl.length >= 5) {
            ownId = splittedUrl[4];
        }

        String webServiceUrl = "";

        if (isAlbumUrl(url)) {
            webServiceUrl = String.format(Locale.US, "https://api.spotify.com/v1/albums/%s", listId);
        } else if (isTrackUrl(url)) {
            webServiceUrl = String.format(Locale.US, "https://api.spotify.com/v1/tracks/%s", listId);
        } else if (isArtistUrl(url)) {
            // The value fills the country query parameter of the top-tracks URL.
            String country = GOTextManager.from(context).getString(110001);
            webServiceUrl = String.format(Locale.US, ARTIST_URL, listId, country);
        } else if (isPlaylistUrl(url)) {
            // The short form spotify:playlist:<id> names no owner.
            webServiceUrl = splittedUrl.length >= 5
                    ? String.format(Locale.US, "https://api.spotify.com/v1/users/%s/playlists/%s/tracks", listId, ownId)
                    : String.format(Locale.US, "https://api.spotify.com/v1/playlists/%s/tracks", listId);
        }

        return webServiceUrl;

    }

    /**
     * A missing expiry defaults to 0, so with no stored token this always returns false.
     */
    public static boolean isTokenValid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
        long expiration = sp.getLong(GOUtils.getSpotifyTokenExpiration(), 0);
        return System.currentTimeMillis() < expiration;
    }

    /**
     * True only when a refresh token is stored and the access token has expired; a token that is
     * still valid is never refreshed early.
     */
    public static boolean canRefreshToken(Context context) {
        boolean canRefresh = false;
        SharedPreferences sp = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(sp.getString(GOUtils.getSpotifyRefreshToken(), null))) {
            long expiration = sp.getLong(GOUtils.getSpotifyTokenExpiration(), 0);
            if (new Date().getTime() >= expiration) {
                canRefresh = true;
            }
        }
        return canRefresh;
    }

    /**
     * Removes all five stored Spotify keys synchronously with commit, then asks the Spotify auth
     * SDK to log out, so isTokenValid and isUserPremium return false afterwards.
     */
    public static void clearSpotifyToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(GOUtils.getSpotifyTokenExpiration());
        editor.remove(GOUtils.getSpotifyAccessToken());
        editor.remove(GOUtils.getSpotifyIsPremium());
        editor.remove(GOUtils.getSpotifyUserId());
        editor.remove(GOUtils.getSpotifyRefreshToken());
        editor.commit();
        AuthenticationClient.logout(context);
    }

    /**
     * Playlist items wrap each track in a "track" object; a track without an "album" object makes
     * getJSONObject throw, which ends the whole parse.
     */
    public static void computeJSONPlaylist(String url, JSONObject json, ArrayList<GOAudioTrackItem> valuesArray, boolean isPremium) throws JSONException {
        GOAudioTrackItem values;
        JSONObject jsonTrack;
        JSONObject jsonAlbum;
        JSONArray jsonArrayItems = json.getJSONArray(JSONNodes.ITEMS);
        int nbItems = jsonArrayItems.length();
        for (int i = 0; i < nbItems; i++) {
            jsonTrack = jsonArrayItems.getJSONObject(i).getJSONObject(JSONNodes.TRACK);
            values = new GOAudioTrackItem(GOAudioConstants.AudioType.AudioTypeSpotify, url);
            computeOneTrack(values, jsonTrack, isPremium);
            jsonAlbum = jsonTrack.getJSONObject(JSONNodes.ALBUM);
            computeOneAlbum(values, jsonAlbum);
            if (!jsonTrack.isNull(JSONNodes.ARTISTS)) {
                JSONArray jsonArrayArtists = jsonTrack.getJSONArray(JSONNodes.ARTISTS);
                int nbArtists = jsonArrayArtists.length();
                for (int j = 0; j < nbArtists; j++) {
                    JSONObject jsonArtist = jsonArrayArtists.getJSONObject(j);
                    // Each artist name is appended, so two artists give "A - B".
                    values = computeOneArtist(values, jsonArtist);
                }
            }
            valuesArray.add(values);
        }
    }

    /**
     * Returns "" when no token is stored, which the profile request then sends as an empty Bearer
     * value.
     */
    public static String getToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
        return sp.getString(GOUtils.getSpotifyAccessToken(), "");
    }

    private static String getRefreshToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
        return sp.getString(GOUtils.getSpotifyRefreshToken(), "");
    }

    /**
     * Fills common track fields. For a premium user, the playable URL is the Spotify "uri";
     * otherwise it is "preview_url".
     */
    public static final GOAudioTrackItem computeOneTrack(GOAudioTrackItem values, JSONObject json, boolean isPremium) throws JSONException {
        if (!json.isNull(JSONNodes.ID)) {
            // The string id is stored as its String.hashCode() value, so equal ids give equal
            // track ids.
            values.setTrackId(json.getString(JSONNodes.ID).hashCode());
        }
        if (!json.isNull(JSONNodes.NAME)) {
            values.setTrackName(json.getString(JSONNodes.NAME));
        }
        if (isPremium) {
            //Premium
            if (!json.isNull(JSONNodes.TRACK_URI)) {
                values.setTrackUrl(json.getString(JSONNodes.TRACK_URI));
            }
        } else {
            //Not premium
            if (!json.isNull(JSONNodes.PREVIEW_URL)) {
                values.setTrackUrl(json.getString(JSONNodes.PREVIEW_URL));
            }
        }
        if (!json.isNull(JSONNodes.EXTERNAL_URLS)) {
            JSONObject externalUrls = json.getJSONObject((JSONNodes.EXTERNAL_URLS));
            if (!externalUrls.isNull(JSONNodes.SPOTIFY)) {
                values.setShareURL(externalUrls.getString(JSONNodes.SPOTIFY));
            }
        }
        // For a premium user, "duration_ms" is required and getInt throws if it is missing.
        // Otherwise a fixed 30000 ms is used for the preview.
        values.setTrackDuration(isPremium ? json.getInt(JSONNodes.DURATION) : 30000L);
        return values;
    }

    /**
     * Takes the second image as the full image and the third as the thumbnail; the first entry is
     * not used. JSONArray.isNull is true for an index past the end, so a list with fewer than
     * three images just leaves those fields unset.
     */
    public static final GOAudioTrackItem computeOneAlbum(GOAudioTrackItem values, JSONObject json) throws JSONException {
        if (!json.isNull(JSONNodes.NAME)) {
            values.setAlbumName(json.getString(JSONNodes.NAME));
        }
        JSONArray jsonArray;
        JSONObject tmpJson;
        if (!json.isNull(JSONNodes.IMAGES)) {
            jsonArray = (JSONArray) json.get(JSONNodes.IMAGES);
            if (!jsonArray.isNull(1)) {
                tmpJson = (JSONObject) jsonArray.get(1);
                if (!tmpJson.isNull(JSONNodes.URL)) {
                    values.setAlbumImageURL(tmpJson.getString(JSONNodes.URL));
                }
            }
            if (!jsonArray.isNull(2)) {
                tmpJson = (JSONObject) jsonArray.get(2);
                if (!tmpJson.isNull(JSONNodes.URL)) {
                    values.setAlbumThumbnailURL(tmpJson.getString(JSONNodes.URL));
                }
            }
        }
        return values;
    }

    public static final GOAudioTrackItem computeOneArtist(GOAudioTrackItem values, JSONObject json) throws JSONException {
        if (!json.isNull(JSONNodes.NAME)) {
            // Builds one joined name across calls: an empty or unset name takes the first artist,
            // and later artists are appended after " - ".
            if (values.getArtistName() != null && values.getArtistName() != "") {
                values.setArtistName(values.getArtistName() + " - " + json.getString(JSONNodes.NAME));
            } else {
                values.setArtistName(json.getString(JSONNodes.NAME));
            }
        }
        return values;
    }

    /**
     * Skips the whole track, adding nothing, when id, name or preview_url is null. This happens
     * even for a premium user, whose playback does not use preview_url.
     */
    public static final void computeJSONTrack(String url, JSONObject json, ArrayList<GOAudioTrackItem> valuesArray, boolean isPremium) throws JSONException {
        JSONArray jsonArray;
        JSONObject jsonObject;
        GOAudioTrackItem values;
        // The whole track is dropped when any of these three fields is null.
        if (json.isNull(JSONNodes.ID) || json.isNull(JSONNodes.NAME) || json.isNull(JSONNodes.PREVIEW_URL)) {
            return;
        }
        values = new GOAudioTrackItem(GOAudioConstants.AudioType.AudioTypeSpotify, url);

        computeOneTrack(values, json, isPremium);

        //Get more infos (album, artists)
        if (!json.isNull(JSONNodes.ALBUM)) {
            jsonObject = json.getJSONObject((JSONNodes.ALBUM));
            computeOneAlbum(values, jsonObject);
        }
        if (!json.isNull(JSONNodes.ARTISTS)) {
            jsonArray = json.getJSONArray((JSONNodes.ARTISTS));
            int nbInnerElt = jsonArray.length();
            for (int j = 0; j < nbInnerElt; j++) {
                jsonObject = jsonArray.getJSONObject(j);
                computeOneArtist(values, jsonObject);
            }
        }
        valuesArray.add(values);
    }

    /**
     * The top-tracks response holds a flat "tracks" array of full track objects, so each one goes
     * through computeJSONTrack and its skip rule.
     */
    public static final void computeJSONArtist(String url, JSONObject json, ArrayList<GOAudioTrackItem> valuesArray, boolean isPremium) throws JSONException {
        JSONArray jsonArray;
        if (!json.isNull(JSONNodes.TRACKS)) {
            jsonArray = json.getJSONArray((JSONNodes.TRACKS));
            int nbElt = jsonArray.length();
            JSONObject jsonObject;
            for (int i = 0; i < nbElt; i++) {
                jsonObject = jsonArray.getJSONObject(i);
                computeJSONTrack(url, jsonObject, valuesArray, isPremium);
            }
        }
    }

    /**
     * Album responses nest the tracks under tracks.items, and those track objects carry no album
     * of their own.
     */
    public static final void computeJSONAlbum(String url, JSONObject json, ArrayList<GOAudioTrackItem> valuesArray, boolean isPremium) throws JSONException {
        JSONObject jsonObject;
        JSONObject line;
        JSONArray jsonArray;
        JSONArray jsonArrayInner;
        GOAudioTrackItem values;

        if (!json.isNull(JSONNodes.TRACKS)) {
            line = json.getJSONObject((JSONNodes.TRACKS));
            if (!line.isNull(JSONNodes.ITEMS)) {
                jsonArray = line.getJSONArray(JSONNodes.ITEMS);
                int nbElt = jsonArray.length();
                int nbInnerElt;
                for (int i = 0; i < nbElt; i++) {
                    line = jsonArray.getJSONObject(i);
                    values = new GOAudioTrackItem(GOAudioConstants.AudioType.AudioTypeSpotify, url);

                    computeOneTrack(values, line, isPremium);
                    // The outer album JSON is passed, so every track gets the same album name and
                    // images.
                    computeOneAlbum(values, json);
                    if (!line.isNull(JSONNodes.ARTISTS)) {
                        jsonArrayInner = line.getJSONArray(JSONNodes.ARTISTS);
                        nbInnerElt = jsonArrayInner.length();
                        for (int j = 0; j < nbInnerElt; j++) {
                            jsonObject = jsonArrayInner.getJSONObject(j);
                            computeOneArtist(values, jsonObject);
                        }
                    }
                    valuesArray.add(values);
                }
            }

        }
    }

    /**
     * Set by UserProfileTask after login; defaults to false when no profile was stored.
     */
    public static final boolean isUserPremium(Context context) {
        SharedPreferences sp = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
        return sp.getBoolean(GOUtils.getSpotifyIsPremium(), false);
    }

    /**
     * Sends the authorization code from login to the token-swap service and stores the resulting
     * tokens.
     */
    public static final void swapCodeForToken(Context context, String code, TokenSwapListener listener) {
        swapOrRefreshToken(context, GOWebServiceUtils.SPOTIFY_TOKEN_SWAP, "code", code, listener);
    }

    /**
     * Uses the stored refresh token, or "" when none is stored, so callers should check
     * canRefreshToken first.
     */
    public static final void refreshToken(Context context, TokenSwapListener listener) {
        swapOrRefreshToken(context, GOWebServiceUtils.SPOTIFY_TOKEN_REFRESH, "refresh_token", getRefreshToken(context), listener);
    }


    /**
     * Posts one form field to serviceUrl on a background thread, then stores the reply and
     * notifies the listener on the main thread. Both swap and refresh share this path and differ
     * only in the URL and field name.
     */
    public static final void swapOrRefreshToken(final Context context, final String serviceUrl, final String parameterName, final String parameterValue, final TokenSwapListener listener) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // execute passes the Void[] array itself as params, so this cast holds at runtime.
                return requestToken((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                applyToken((JSONObject) result);
            }

            protected JSONObject requestToken(Void... args) {
                JSONObject jsonResponse = null;
                OkHttpClient client = new OkHttpClient();
                RequestBody body = new FormEncodingBuilder().add(parameterName, parameterValue).build();
                Request request = new Request.Builder()
                        .url(serviceUrl)
                        .post(body)
                        .build();

                try {
                    Response response = client.newCall(request).execute();
                    // A failed HTTP status or any exception leaves jsonResponse null.
                    if (response.isSuccessful()) {
                        jsonResponse = new JSONObject(response.body().string());
                    } else {
                        response.body().close();
                    }
                } catch (Exception e) {
                    Log.e("Token swap", "Exception", e);
                }

                return jsonResponse;
            }

            // A null json makes getString throw; the catch logs it and token stays "", so the
            // listener gets onFailure.
            protected void applyToken(JSONObject json) {
                super.onPostExecute(json);
                String token = "";
                try {
                    token = json.getString("access_token");
                    long tokenExpireIn = json.getLong("expires_in");
                    // expires_in is in seconds; for 3600 the stored expiry is now plus 3,600,000
                    // ms.
                    long tokenExpireDate = System.currentTimeMillis() + tokenExpireIn * 1000;

                    SharedPreferences sp = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(GOUtils.getSpotifyAccessToken(), token);
                    editor.putLong(GOUtils.getSpotifyTokenExpiration(), tokenExpireDate);
                    // A response without a refresh_token keeps the one already stored.
                    if (json.has("refresh_token")) {
                        editor.putString(GOUtils.getSpotifyRefreshToken(), json.getString("refresh_token"));
                    }
                    editor.commit();
                } catch (Exception e) {
                    Log.e("Token swap", "Exception", e);
                }

                // Success is judged by whether an access token was read, so a stored token
                // followed by a later error still reports onSwapped.
                if (listener != null) {
                    if (TextUtils.isEmpty(token)) {
                        listener.onFailure();
                    } else {
                        listener.onSwapped();
                    }
                }
            }

        }.execute(new Void[0]);
    }

    /**************************************************************************************************
     * Login
     *************************************************************************************************/

    public static void login(Activity activity) {
        // Requests an authorization code rather than a token; onLoginActivityResult exchanges it
        // through swapCodeForToken.
        AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder("YOUR_SPOTIFY_CLIENT_ID", AuthenticationResponse.Type.CODE, "goeventspotifycallback://");
        builder.setScopes(SCOPES);
        AuthenticationClient.openLoginActivity(activity, SPOTIFY_LOGIN_REQUEST_CODE, builder.build());
    }

    /**
     * Call this from the activity's onActivityResult. Every path that handles the login request
     * code ends in exactly one listener call, and on success only after both background tasks
     * finish.
     */
    public static void onLoginActivityResult(final Context context, int requestCode, int resultCode, Intent data, final SpotifyConnectionListener listener) {
        if (requestCode == SPOTIFY_LOGIN_REQUEST_CODE) {
            AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, data);

            switch (response.getType()) {
                case CODE:
                    // This catch only sees errors thrown while starting the swap; failures inside
                    // the background task arrive through onFailure.
                    try {
                        swapCodeForToken(context, response.getCode(), new TokenSwapListener() {
                            @Override
                            public void onSwapped() {
                                new UserProfileTask(context, listener).execute(new Void[0]);
                            }

                            @Override
                            public void onFailure() {
                                listener.onConnectionFailed(SPOTIFY_LOGIN_RESULT_CODE_FAIL);
                            }
                        });
                    } catch (Exception e) {
                        listener.onConnectionFailed(SPOTIFY_LOGIN_RESULT_CODE_FAIL);
                    }
                    break;
                case ERROR:
                    listener.onConnectionFailed(SPOTIFY_LOGIN_RESULT_CODE_FAIL);
                    break;
                // Any other response type, such as a cancelled login, is reported as a dismissal
                // rather than a failure.
                default:
                    listener.onConnectionFailed(SPOTIFY_LOGIN_RESULT_CODE_DISMISS);
            }
        }
    }

    /**
     * Key names read from Spotify Web API JSON responses.
     */
    public interface JSONNodes {
        String TRACKS = "tracks";
        String PREVIEW_URL = "preview_url";
        String ITEMS = "items";
        String ALBUM = "album";
        String ARTISTS = "artists";
        String IMAGES = "images";
        String URL = "url";
        String EXTERNAL_URLS = "external_urls";
        String SPOTIFY = "spotify";
        String TRACK = "track";
        String ID = "id";
        String NAME = "name";
        String DURATION = "duration_ms";
        String TRACK_URI = "uri";
    }

    /**
     * Called on the main thread once a token swap or refresh ends.
     */
    public interface TokenSwapListener {
        void onSwapped();

        void onFailure();
    }

    public interface SpotifyConnectionListener {
        void onConnectionSucceed(int result);

        void onConnectionFailed(int result);
    }

    /**
     * Reads the signed-in user's profile with the stored access token, then saves the user id and
     * premium flag. It must run after a successful swap so that getToken returns a valid token.
     */
    private static class UserProfileTask extends AsyncTask {

        private Context context;
        private SpotifyConnectionListener listener;
        /**
         * Written on the background thread and read in storeProfile on the main thread; stays null
         * when the request fails.
         */
        private String userId;

        public UserProfileTask(Context context, SpotifyConnectionListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestProfile((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            storeProfile((Boolean) result);
        }

        protected Boolean requestProfile(Void... args) {
            Boolean premium = false;
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("https://api.spotify.com/v1/me")
                    .header("Authorization", String.format("Bearer %s", SpotifyUtils.getToken(context)))
                    .build();
            try {
                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.body().close();
                    premium = false;
                } else {
                    JSONObject json = new JSONObject(response.body().string());
                    userId = json.getString("id");
                    // Case-insensitive, so "premium" and "Premium" both count as premium; any
                    // other product value gives false.
                    premium = json.getString("product").compareToIgnoreCase("premium") == 0;
                }
            } catch (Exception e) {
                premium = false;
            }
            return premium;
        }

        /**
         * Runs whatever requestProfile returned, so a failed profile request still stores premium
         * false and a null user id and still reports onConnectionSucceed.
         */
        protected void storeProfile(Boolean premium) {
            SharedPreferences sp = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(GOUtils.getSpotifyIsPremium(), premium);
            editor.putString(GOUtils.getSpotifyUserId(), userId);
            editor.commit();
            listener.onConnectionSucceed(SPOTIFY_LOGIN_RESULT_CODE_OK);
        }
    }
}
