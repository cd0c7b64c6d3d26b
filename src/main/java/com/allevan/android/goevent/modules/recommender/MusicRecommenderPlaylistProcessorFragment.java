/*
 * Turns a list of recommended artist names into a Spotify playlist in the user's account, showing
 * progress and then offering to open it. onCreate reads the arguments and the stored token and
 * user id, and onCreateView builds the screen and calls startProcessing unless a playlist or a run
 * already exists. startProcessing gives each artist its own io-thread Observable through
 * artistTracksFunc, which gathers up to two top tracks. combineLatest then feeds all those track
 * lists into playlistCreator, and the resulting playlist URI is delivered on the main thread.
 * Every HTTP call goes through sendRequest. processedCount and playlistId are shared between
 * worker threads, the main thread and view recreation.
 */
package com.allevan.android.goevent.modules.recommender;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allevan.android.goevent.gcframework.util.GCSyncService;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.gcframework.widget.ProgressLinearView;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOApps;
import com.allevan.android.goevent.goframework.util.GOFontHelper;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.audio.streamingservice.spotify.SpotifyUtils;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.optimus.optimusalive2011.R;
import rx.Observable;
import rx.Subscription;
import rx.android.app.AppObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;

public class MusicRecommenderPlaylistProcessorFragment extends GOFragment
{
    private ProgressLinearView progressView;
    private Button openButton;
    private Button backButton;
    private TextView titleView;
    private TextView messageView;
    private Subscription subscription;
    /**
     * Counts artists whose lookup has ended, whether it succeeded or failed; it only increases in
     * onArtistProcessed and is divided by the artist count to give progress.
     */
    private int processedCount;
    private String accessToken;
    private String userId;
    /**
     * At most 25 names after limitArtists; its size is the denominator for progress, and
     * startProcessing needs it to be non-null.
     */
    private List<String> recommendedArtists;
    /**
     * Holds the playlist URI returned by playlistCreator, or one passed in the arguments; null
     * means no playlist yet, which decides both the screen state and whether processing starts.
     */
    private String playlistId;
    /**
     * Filled into ARTIST_URL for the top-tracks request.
     */
    private String country;
    public static final String EXTRA_RECOMMENDED_ARTISTS_NAMES = "com.allevan.android.goevent.extra.RECOMMENDED_ARTISTS_NAMES";
    /**
     * Used as the key both for reading an existing playlist from the arguments and for returning
     * the playlist in the result Intent.
     */
    public static final String RESULT_PLAYLIST_URL = "com.allevan.android.goevent.result.PLAYLIST_ID";
    // artist name => top track uris for the artist
    private Func1<String, ArrayList<String>> artistTracksFunc = new Func1<String, ArrayList<String>>()
    {
        @Override
        public ArrayList<String> call(String input)
        {
            OkHttpClient client = GCSyncService.getHttpClient(getActivity());
            ArrayList<String> tracks = new ArrayList<>();
            try
            {
                // Searches with authorization, URL-encoding the name as UTF-8. Any failure here is
                // caught below, whether a network error, a non-2xx RuntimeException from
                // sendRequest or bad JSON. In that case the artist yields an empty list instead of
                // failing the combined stream.
                String artist = findArtistId(input, sendRequest(String.format(SpotifyUtils.SEARCH_ARTIST_URL, URLEncoder.encode(input, "utf-8")), client, true, "GET", null, null));
                if (artist != null)
                {
                    // getJson sends no Authorization header, unlike the search request.
                    JSONObject topTracks = getJson(String.format(SpotifyUtils.ARTIST_URL, artist, country), client);
                    addTopTracks(tracks, topTracks);
                }
            }
            catch (final Exception e)
            {
                Log.e("PlaylistProcessor", "processArtist", e);
            }
            // Runs on both the success and the failure path, so progress reaches 1 once every
            // artist has been attempted.
            onArtistProcessed();
            return tracks;
        }

        // Returns the first search result whose trimmed name equals the trimmed input, ignoring
        // case, so " Muse " matches "muse". The id is the URI with its "spotify:artist:" prefix
        // removed, and null means no match, so no top-tracks request is made.
        private String findArtistId(String name, JSONObject search) throws JSONException
        {
            name = name.trim();
            JSONObject artists = search.getJSONObject("artists");
            JSONArray items = artists.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject artist = items.getJSONObject(i);
                if (artist.getString("name").trim().equalsIgnoreCase(name))
                {
                    return artist.getString("uri").replace("spotify:artist:", "");
                }
            }
            return null;
        }

        private void addTopTracks(ArrayList<String> tracks, JSONObject topTracks) throws JSONException
        {
            JSONArray tracksJson = topTracks.getJSONArray("tracks");
            // Takes at most the first two tracks: ten returned tracks give two URIs, one gives
            // one, and none gives an empty list.
            for (int i = 0; i < tracksJson.length() && i < 2; i++)
            {
                tracks.add(tracksJson.getJSONObject(i).getString("uri"));
            }
        }
    };
    //<String> => uri
    @SuppressWarnings("unchecked")
    FuncN<String> playlistCreator = new FuncN<String>()
    {
        @Override
        public String call(Object... args)
        {
            try
            {
                // args holds one entry per artist Observable, each an ArrayList from
                // artistTracksFunc; the capacity is the artist count, not the track count.
                ArrayList<String> tracks = new ArrayList<>(args.length);
                for (Object trackUris : args)
                {
                    if (trackUris != null)
                    {
                        tracks.addAll((List<String>) trackUris);
                    }
                }
                // The metric is sent only when at least one track was collected.
                if (tracks != null && tracks.size() > 0)
                    GOMetricsManager.from(getActivity()).sendEvent("partner", "spotify_recommended_track_count", String.valueOf(tracks.size()), null);
                // The name comes from two numbered text resources, so every run produces the same
                // name, which lets savePlaylist find and reuse an earlier playlist.
                String playlistName = String.format(GOTextManager.from(getActivity()).getString(110008), GOTextManager.from(getActivity()).getString(1));
                // Any exception is logged and null is returned, which onPlaylistCreated treats as
                // failure and finishes the activity.
                return savePlaylist(playlistName, tracks);
            }
            catch (Exception e)
            {
                Log.e("PlaylistProcessor", "playlistCreator", e);
            }
            return null;
        }

        private String savePlaylist(String playlistName, ArrayList<String> tracks) throws IOException, JSONException
        {
            OkHttpClient client = GCSyncService.getHttpClient(getActivity());
            String uri = null;

            // Only the items in this single response are scanned; the first playlist whose name
            // matches, ignoring case, is reused.
            JSONObject json = sendRequest(String.format(SpotifyUtils.USER_PLAYLISTS_URL, userId), client, true, "GET", null, null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject item = items.getJSONObject(i);
                String name = item.getString("name");
                if (playlistName.equalsIgnoreCase(name))
                {
                    uri = item.getString("uri");
                    break;
                }
            }
            // With no match, a public playlist with that name is created and its returned uri is
            // used.
            if (uri == null)
            {
                //no existing playlist, let's create one
                JSONObject newPlaylist = new JSONObject();
                newPlaylist.put("name", playlistName);
                newPlaylist.put("public", true);
                JSONObject playlist = sendRequest(String.format(SpotifyUtils.CREATE_PLAYLIST_URL, userId), client, true, "POST", "application/json", newPlaylist.toString());
                uri = playlist.getString("uri");
            }

            JSONObject addTracks = new JSONObject();
            JSONArray tracksArray = new JSONArray();
            for (String track : tracks)
                tracksArray.put(track);
            addTracks.put("uris", tracksArray);

            // The playlist id is the last colon-separated part of the URI, so "a:b:c" gives "c".
            // The PUT replaces the playlist's tracks, so running again overwrites them instead of
            // appending.
            String[] split = uri.split(":");
            sendRequest(String.format(SpotifyUtils.REPLACE_PLAYLIST_TRACKS_URL, userId, split[split.length - 1]), client, true, "PUT", "application/json", addTracks.toString());
            return uri;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        recommendedArtists = getArguments().getStringArrayList(EXTRA_RECOMMENDED_ARTISTS_NAMES);
        playlistId = getArguments().getString(RESULT_PLAYLIST_URL);
        // The result is set as soon as the fragment is created, carrying any incoming playlist id,
        // so leaving early still returns it to the caller.
        Intent resultIntent = new Intent();
        resultIntent.putExtra(RESULT_PLAYLIST_URL, playlistId);
        getActivity().setResult(Activity.RESULT_CANCELED, resultIntent);
        limitArtists();

        SharedPreferences prefs = getActivity().getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
        // Both values default to an empty string when nothing is stored; they go into the bearer
        // header and the user URL formats.
        accessToken = prefs.getString(GOUtils.getSpotifyAccessToken(), "");
        userId = prefs.getString(GOUtils.getSpotifyUserId(), "");
        country = GOTextManager.from(getActivity()).getString(110001);
    }

    private void limitArtists()
    {
        if (recommendedArtists != null && recommendedArtists.size() > 25)
            recommendedArtists = recommendedArtists.subList(0, 25);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A retained instance keeps subscription, processedCount and playlistId when the activity
        // is recreated, and onCreate is not run again for it.
        setRetainInstance(true);
        View result = inflater.inflate(R.layout.music_recommender_playlist_processor, container, false);
        ((ImageView) result.findViewById(R.id.partner_logo)).setImageDrawable(GOImageManager.from(getActivity()).getDesignDrawable("spotify_logo_white"));
        progressView = ((ProgressLinearView) result.findViewById(R.id.progress_bar));
        progressView.setProgressPaintColor(GOColorManager.from(getActivity()).getColor("spotify_green"));
        progressView.setUnprogressPaintColor(GOColorManager.from(getActivity()).getColor("linear_unprogress_color"));
        titleView = (TextView) result.findViewById(R.id.title);
        titleView.setTypeface(GOFontHelper.getSpotifyBold(getContext()));
        messageView = (TextView) result.findViewById(R.id.text);
        messageView.setTypeface(GOFontHelper.getSpotify(getContext()));
        openButton = (Button) result.findViewById(R.id.open_button);
        openButton.setTypeface(GOFontHelper.getSpotifyBold(getContext()));
        openButton.setOnClickListener(openClickListener);
        GCViewUtils.setBackground(openButton, GOColorManager.from(getContext()).getSpotifyButtonBackgroundRectDrawable());

        backButton = (Button) result.findViewById(R.id.back_button);
        backButton.setTypeface(GOFontHelper.getSpotifyBold(getContext()));
        GCViewUtils.setBackground(backButton, GOColorManager.from(getContext()).getSpotifyButtonBackgroundTransparentRectDrawable());

        backButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getActivity().finish();
            }
        });

        // Picks the done or in-progress layout from playlistId before deciding whether to start.
        updateViews();
        // A view recreated on the retained fragment keeps the run that is under way.
        if (playlistId == null && subscription == null)
            startProcessing();
        return result;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops delivery of the playlist result; with a retained instance this happens only when
        // the fragment is finally destroyed.
        if (subscription != null)
            subscription.unsubscribe();
    }

    private void updateViews()
    {
        // Skips all view work when the fragment is no longer attached to an activity.
        if (getActivity() != null)
        {
            GOTextManager textMan = GOTextManager.from(getContext());
            if (playlistId != null)
            {
                //done
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(textMan.getString(110012));
                messageView.setText(textMan.getString(110010));

                GOFontHelper.setKerningText(textMan.getString(110013).toUpperCase(), openButton);

                openButton.setVisibility(View.VISIBLE);

                GOFontHelper.setKerningText(textMan.getString(100101).toUpperCase(), backButton);
                // Forces a full bar, so a view rebuilt after completion does not depend on
                // processedCount.
                progressView.setProgress(1.0F);
            }
            else
            {
                titleView.setVisibility(View.GONE);
                messageView.setText(textMan.getString(110005));

                openButton.setVisibility(View.GONE);
                GOFontHelper.setKerningText(textMan.getString(101).toUpperCase(), backButton);
            }
        }
    }

    private void startProcessing()
    {
        List<Observable<ArrayList<String>>> artistsSearch = new ArrayList<>(recommendedArtists.size());
        for (String artist : recommendedArtists)
        {
            // Each artist gets its own io-scheduled Observable, so lookups can run side by side,
            // and each emits exactly one list.
            artistsSearch.add(Observable.just(artist).map(artistTracksFunc).subscribeOn(Schedulers.io()));
        }
        // combineLatest waits until every source has emitted, then calls playlistCreator with all
        // the values. Since each source emits once, the playlist is saved once, on the thread of
        // the last artist to finish.
        Observable<String> playlistObs = Observable.combineLatest(artistsSearch, playlistCreator);
        // Results move to the main thread, so onPlaylistCreated can touch views and the activity.
        playlistObs = playlistObs.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        subscription = AppObservable.bindFragment(this, playlistObs).subscribe(new Action1<String>()
        {
            @Override
            public void call(String uri)
            {
                onPlaylistCreated(uri);
            }

            public void onPlaylistCreated(String result)
            {
                playlistId = result;
                Intent resultIntent = new Intent();
                resultIntent.putExtra(RESULT_PLAYLIST_URL, result);
                // The result Intent is updated with the new URI, or with null, before the code
                // either finishes or shows the done state.
                getActivity().setResult(Activity.RESULT_CANCELED, resultIntent);
                // a null uri means the playlist could not be created
                if (result == null)
                    getActivity().finish();
                else
                    updateViews();
            }
        });
    }

    private void updateProgress()
    {
        // Guards against dividing by zero when the list is empty; for example, 3 of 12 artists
        // gives 0.25.
        if (recommendedArtists.size() > 0)
        {
            float value = processedCount / (float) recommendedArtists.size();
            progressView.setProgress(value);
        }
    }

    /**
     * Synchronized because artist lookups finish on separate io threads and the increment could
     * otherwise lose counts; posting to progressView moves the bar update onto the main thread.
     */
    private synchronized void onArtistProcessed()
    {
        processedCount++;
        progressView.post(new Runnable()
        {
            @Override
            public void run()
            {
                updateProgress();
            }
        });
    }

    protected String getMetricsViewName()
    {
        return "/musicrecommender/playlist";
    }

    public boolean onFastBackgroundDrawingRequested()
    {
        return false;
    }

    private JSONObject getJson(String url, OkHttpClient client) throws IOException, JSONException
    {
        return sendRequest(url, client, false, "GET", null, null);
    }

    /**
     * GET sends no body, while POST and PUT attach body as JSON when it is non-null, and any other
     * method throws an Error. withAuth adds the bearer header built from accessToken.
     */
    private JSONObject sendRequest(String url, OkHttpClient client, boolean withAuth, String method, String mediaType, String body) throws IOException, JSONException
    {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if (method.equalsIgnoreCase("POST"))
        {
            builder.url(url);
            if (body != null)
                builder.post(RequestBody.create(MediaType.parse("application/json"), body));
        }
        else if (method.equalsIgnoreCase("PUT"))
        {
            if (body != null)
                builder.put(RequestBody.create(MediaType.parse("application/json"), body));
        }
        else if (!method.equals("GET"))
        {
            throw new Error("Unkown HTTP method " + method);
        }
        if (withAuth)
            builder.addHeader(MusicRecommenderService.SPOTIFY_POST_PARAM_AUTHENTICATION, String.format(MusicRecommenderService.SPOTIFY_POST_PARAM_AUTHENTICATION_BEARER_FORMAT, accessToken));
        if (mediaType != null)
            builder.addHeader("Content-Type", mediaType);
        Call call = client.newCall(builder.build());
        Response response = call.execute();
        int code = response.code();
        if (response.isSuccessful())
        {
            JSONObject json;
            try
            {
                // A body that cannot be parsed, such as an empty one, becomes an empty JSONObject,
                // so callers that read fields from it then throw JSONException.
                json = new JSONObject(response.body().string());
            }
            catch (Exception e)
            {
                json = new JSONObject();
            }
            return json;
        }
        // The body is closed before throwing, so a failed response does not keep its connection
        // open; the exception message carries the url, the status code and the message.
        response.body().close();
        throw new RuntimeException("Unable to get:" + url + "Code " + code + " Reason " + response.message());
    }

    private OnClickListener openClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            final Intent intent;
            
            // If the Spotify app is installed, the playlist URI is opened directly; otherwise its
            // Play Store page is opened. Each path sends a different metric.
            if (GOApps.isAppInstalled(getActivity(), "com.spotify.music"))
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playlistId));
                GOMetricsManager.from(getActivity()).sendEvent("partner", "spotify", "/musicrecommender/playlist/opened", null);
            }
            else
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.spotify.music"));
                GOMetricsManager.from(getActivity()).sendEvent("partner", "spotify", "/musicrecommender/playlist/store", null);
            }
            
            getActivity().startActivity(intent);
        }
    };
}
