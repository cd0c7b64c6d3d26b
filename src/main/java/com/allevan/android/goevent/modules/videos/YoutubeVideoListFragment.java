/*
 * Loads up to 50 items of a YouTube playlist through the Data API on an AsyncTask and lists their
 * titles, descriptions and thumbnails. Gson maps the JSON onto the nested model classes declared
 * at the end of the class. VideosLoadTask fetches off the main thread and hands its result to
 * onYoutubeVideosLoaded, which shows the empty state or calls setItems. The fragment is retained,
 * so the adapter and its videos outlive view recreation and onCreateView reuses them; view fields
 * are nulled in onDestroyView and checked before late results touch them. Tapping a row opens the
 * standalone YouTube player when it is available and the watch page otherwise.
 */
package com.allevan.android.goevent.modules.videos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.allevan.android.goevent.gcframework.util.FastScrollCompatUtil;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import pt.optimus.optimusalive2011.R;

public class YoutubeVideoListFragment extends GOFragment implements AdapterView.OnItemClickListener {

    private ListView listView;

    private YoutubeVideoAdapter adapter;
    private StatefulView statefulView;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Sent both as the Data API key and as the developer key of the standalone player.
     */
    private String apiKey = "YOUR_YOUTUBE_API_KEY";

    /**
     * Passed to createVideoIntent: playback starts at once, and the player opens full screen
     * rather than as a lightbox.
     */
    private boolean autoplay = true, lightboxMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter across configuration changes, and onCreateView
        // checks it to skip a reload.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflate(inflater, R.layout.go_list_with_refresh, container);

        final GOTextManager tm = GOTextManager.from(getContext());

        View listViewContainer = rootView.findViewById(R.id.swipe_to_refresh);
        if (listViewContainer != null && listViewContainer instanceof SwipeRefreshLayout) {
            refreshLayout = (SwipeRefreshLayout) listViewContainer;
            refreshLayout.setBackgroundColor(
                    GOColorManager.from(rootView.getContext()).getColor("app_background_android")
            );
            refreshLayout.setColorSchemeColors(
                    GOColorManager.from(rootView.getContext()).getColor("text"),
                    GOColorManager.from(rootView.getContext()).getColor("list_cell_pressed")
            );
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshLayout.setRefreshing(true);
                    // The spinner stays on until onYoutubeVideosLoaded stops it, which it does for
                    // an empty or failed result too.
                    loadVideos();
                }
            });
        }

        statefulView = (StatefulView) rootView.findViewById(R.id.stateful_view);
        statefulView.setErrorTitle(tm.getString(112));
        statefulView.setLoadingText(tm.getString(110));
        statefulView.setEmptyTitle(tm.getString(105800));
        statefulView.setErrorSubtitle(tm.getString(50702));
        statefulView.setImageResources("design_general_empty");

        listView = (ListView) rootView.findViewById(android.R.id.list);

        // The fragment is retained, so videos loaded before a view recreation are reused
        if (adapter != null && adapter.videos != null && adapter.videos.items != null && adapter.videos.items.size() > 0) {
            setItems(adapter.videos);
        } else {
            loadVideos();
            // The task posts its result back to the main thread later, so this loading state is in
            // place before onYoutubeVideosLoaded can replace it.
            setStateLoading();
        }

        return rootView;
    }

    private void loadVideos() {
        // An AsyncTask runs only once, so each load builds a new task; the empty String array
        // becomes the whole params array handed to doInBackground.
        new VideosLoadTask(getContext()).execute(new String[0]);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A task that finishes after this sees null views, and onYoutubeVideosLoaded returns
        // without touching them.
        listView = null;
        statefulView = null;
        refreshLayout = null;
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes the adapter's item list directly, because the adapter lists the
        // items in that order.
        final String videoId = adapter.videos.items.get(position).getVideoId();

        if (YouTubeIntents.isYouTubeInstalled(getContext())
                && YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getContext()) == YouTubeInitializationResult.SUCCESS) {
            getActivity().startActivity(YouTubeStandalonePlayer.createVideoIntent(getActivity(), apiKey, videoId, 0, autoplay, lightboxMode));
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
        }

        GOMetricsManager.from(getContext()).sendView("Youtube/" + videoId);
    }

    @Override
    protected String getMetricsViewName() {
        return "Youtube";
    }

    /**
     * Receives the task's result on the main thread, where null means a non-200 reply or an I/O
     * error; the spinner is stopped before the view check, so it stops even when the views are
     * gone.
     */
    public void onYoutubeVideosLoaded(YoutubeVideos videos) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        if (statefulView == null || listView == null) {
            return;
        }
        // A null result, a missing item list and zero items all count as empty: the failure goes
        // to metrics and state 667 replaces the list.
        if (videos == null || videos.items == null || videos.items.size() <= 0) {
            if (getActivity() != null) {
                GOMetricsManager.from(getActivity()).sendException("Request failed in " + toString(), false);
            }
            statefulView.setState(667);
            statefulView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            setItems(videos);
        }
    }

    private class VideosLoadTask extends AsyncTask {

    	/**
    	 * Read when the task is built, on the thread that calls loadVideos, from text id 100001.
    	 */
    	private String playlistId = GOTextManager.from(getContext()).getString(100001);
        private Context context;

        public VideosLoadTask(Context context) {
            this.context = context;
        }

        protected YoutubeVideos fetchVideos(String... params) {
            try {
                // The fields filter trims each item to the title, description, medium thumbnail
                // URL and videoId that the model classes map; maxResults=50 caps the list, and no
                // further page is requested.
                final String url = "https://www.googleapis.com/youtube/v3/playlistItems?" +
                        "key=" + apiKey +
                        "&part=snippet&fields=items(snippet(title,description,thumbnails(medium(url)),resourceId(videoId)))" +
                        "&order=date&maxResults=50&playlistId=" + playlistId;

                final HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();

                try {
                    // Any status other than 200 skips parsing and falls through to return null;
                    // disconnect runs on every path.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        final InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        final Gson gson = new GsonBuilder().create();
                        // Gson matches the JSON keys to the public field names of YoutubeVideos
                        // and the nested classes.
                        return gson.fromJson(new InputStreamReader(in), YoutubeVideos.class);
                    }
                } finally {
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread; the raw Object is the YoutubeVideos or the null returned by
            // fetchVideos.
            this.deliverVideos((YoutubeVideos) o);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // execute was given a String[] as its whole varargs array, so this cast holds.
            return fetchVideos((String[]) objects);
        }

        protected void deliverVideos(YoutubeVideos videos) {
            super.onPostExecute(videos);
            onYoutubeVideosLoaded(videos);
        }
    }

    protected void setStateLoading() {
        statefulView.setState(669);
        statefulView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    protected void setItems(YoutubeVideos responses) {
        // Builds a new adapter for each result, and it replaces the retained one reused after
        // recreation.
        adapter = new YoutubeVideoAdapter(getContext(), responses);
        listView.setAdapter(adapter);

        FastScrollCompatUtil.setFastScrollEnabled(listView, true);

        statefulView.setVisibility(View.GONE);

        listView.setOnItemClickListener(this);

        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Each cell gets one, stored as its tag by newCell; getView clears and refills the title and
     * subtitle builders on each bind.
     */
    private static class VideoViewHolder {
        public StringBuilder idBuilder = new StringBuilder(), titleBuilder = new StringBuilder(), subtitleBuilder = new StringBuilder(), urlBuilder = new StringBuilder();
    }

    private class YoutubeVideoAdapter extends BaseAdapter {

        Context c;
        YoutubeVideos videos;

        public YoutubeVideoAdapter(Context c, YoutubeVideos videos) {
            this.videos = videos;
            this.c = c;
        }

        @Override
        public int getCount() {
            // Reports zero rows when no result or no item list is held.
            return videos != null && videos.items != null ? videos.items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return videos.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; onItemClick goes by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final GOListViewCell view;

            if (convertView == null) {
                view = (GOListViewCell) newCell();
            } else {
                view = (GOListViewCell) convertView;
            }

            final YoutubeVideo v = videos.items.get(position);

            // Every cell comes from newCell, so a recycled view always carries a VideoViewHolder
            // tag.
            VideoViewHolder vh = (VideoViewHolder) view.getTag();

            vh.titleBuilder.setLength(0);

            vh.titleBuilder.append(v.getTitle());

            vh.subtitleBuilder.setLength(0);
            vh.subtitleBuilder.append(v.getSubtitle());

            view.setSize(GOListViewCell.CellSize.Large);
            view.setTitle(vh.titleBuilder);
            view.setSubtitle(vh.subtitleBuilder);
            Picasso.with(getContext()).load(Uri.parse(v.getImageUrl())).placeholder(R.drawable.default_th).into(view.getImageView());

            return view;
        }

        public View newCell() {
            final GOListViewCell view = new GOListViewCell(c);
            view.setSize(GOListViewCell.CellSize.Large);
            view.setTag(new VideoViewHolder());
            return view;
        }

    }

    /**
     * Root of the Gson mapping: items[].snippet holds title, description, thumbnails.medium.url
     * and resourceId.videoId.
     */
    public class YoutubeVideos {
        public List<YoutubeVideo> items;
    }

    public class YoutubeVideo {

        public YoutubeSnippet snippet;

        public String getTitle() {
            return snippet.title;
        }

        public String getSubtitle() {
            return snippet.description;
        }

        public String getImageUrl() {
            return snippet.thumbnails.medium.url;
        }

        public String getVideoId() {
            return snippet.resourceId.videoId;
        }

    }

    public class YoutubeSnippet {
        public String title, description;
        public YoutubeThumbnails thumbnails;
        public YoutubeResourceId resourceId;
    }

    public class YoutubeResourceId {
        public String videoId;
    }

    public class YoutubeThumbnails {
        public YoutubeThumbnailUrl medium;
    }

    public class YoutubeThumbnailUrl {
        public String url;
    }

}
