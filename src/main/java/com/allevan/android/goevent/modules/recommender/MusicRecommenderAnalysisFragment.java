/*
 * Shows an animated analysis screen while it gathers the user's music sources, then starts
 * recommendations and moves on to the results screen. In onCreate it asks MusicRecommenderService
 * for Facebook likes and Spotify track artists. Its SQLite loaders supply favorite artists, plus
 * 50 random artist titles to compare against. Results come back through resultReceiver into
 * onResultReceived, and loader data comes into onLoadFinished. Both check the same gate:
 * facebookPending and spotifyPending false and pendingLoaderIds empty. Once the gate is clear, the
 * gathered names go to NamesAnimatedView and the recommendations fetch starts. An 8-second timeout
 * and a 5-second minimum display decide when MusicRecommenderResultsFragment replaces this screen.
 */
package com.allevan.android.goevent.modules.recommender;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allevan.android.goevent.derivation.Config_Android;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.gcframework.util.GCDetachableResultReceiver;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteCursorLoader;
import com.allevan.android.goevent.goframework.util.GOFontHelper;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import pt.optimus.optimusalive2011.R;

public class MusicRecommenderAnalysisFragment extends GOFragment implements LoaderManager.LoaderCallbacks<Cursor>, GCDetachableResultReceiver.Receiver {
	
	/**
	 * Measured from onViewCreated. finishAnalysis waits out any remainder before showing results.
	 */
	final private int minDisplayMs = 5000;
	/**
	 * Counted from each onCreateView. It is cleared when parsing starts, on failure, or when
	 * recommendations arrive.
	 */
	final private int timeoutMs = 8000;
	final private int dotsIntervalMs = 1000;
	/**
	 * Shared by resultReceiver and the timeout runnable.
	 */
	final private Handler handler = new Handler();
	
	public static final String EXTRA_USE_SPOTIFY = "com.allevan.android.goevent.extra.USE_SPOTIFY";
	public static final String EXTRA_USE_FACEBOOK = "com.allevan.android.goevent.extra.USE_FACEBOOK";
	public static final String EXTRA_USE_FAVORITES = "com.allevan.android.goevent.extra.USE_FAVORITES";

	private GCDetachableResultReceiver resultReceiver = new GCDetachableResultReceiver(handler);
	/**
	 * Ids of favorites loaders (265 or 266) still running. Loader 267 is never added.
	 */
	private List<Integer> pendingLoaderIds = new ArrayList<Integer>();
	private NamesAnimatedView namesView;
	
	/**
	 * Each flag is set true right after its fetch starts in onCreate, and cleared once that
	 * source's names have been added.
	 */
	private boolean facebookPending = false;
	private boolean spotifyPending = false;
	
	/**
	 * Names from every source, appended in arrival order. This same list is handed to namesView.
	 */
	private LinkedList<String> sourceNames = new LinkedList<>();
	/**
	 * In Show mode it is filled from the loader's Id column. In ArtistEvent mode it is replaced at
	 * fetch time.
	 */
	private List<String> favoriteIds = new ArrayList<>();
	/**
	 * These arrays keep each source's raw result for the recommendations intent. Each stays null
	 * if its source was not requested.
	 */
	private String[] likes;
	private String[] spotifyArtists;
	private String[] favorites;
	
	private Timer dotsTimer;
	/**
	 * Runs on the Timer's thread and cycles the trailing text "", ".", "..", "...", then back to
	 * "", once per second.
	 */
	private TimerTask dotsTask = new TimerTask() {
		
		@Override
		public void run() {
			String dots;
			switch (dotsView.getText().length()) {
			case 0:
				dots = ".";
				break;
			case 1:
				dots = "..";
				break;
			case 2:
				dots = "...";
				break;
			// A length of 3 or more resets the text to empty.
			default:
				dots = "";
				break;
			}
			
			// Posted because the TimerTask is not on the UI thread.
			dotsView.post(new Runnable() {
				
				@Override
				public void run() {
					dotsView.setText(dots);
				}
			});
		}
	};
	

	private TextView dotsView;
	private long startTime;
	
	/**
	 * Does nothing once detached. Otherwise it stops the service and shows results as an error.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (getActivity() != null) {
				getActivity().stopService(new Intent(getContext(), MusicRecommenderService.class));
				showResults(true);
			}
		}
	};
	
	/**
	 * Overrides
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fetches start here, before any view exists, so their results can arrive before
		// onCreateView runs.
		super.onCreate(savedInstanceState);
		
		// Start fetching items
		if (getArguments().getBoolean(EXTRA_USE_FACEBOOK)) {
			startFacebookFetch();
			facebookPending = true;
		}
		
		if (getArguments().getBoolean(EXTRA_USE_SPOTIFY)) {
			startSpotifyFetch();
			spotifyPending = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The instance is retained, so onCreate and its fetches run only once across configuration
		// changes. The receiver is re-pointed at this fragment on each view creation.
		setRetainInstance(true);
		resultReceiver.setReceiver(this);
		final GOTextManager goTextManager = GOTextManager.from(getContext());
		View v = inflater.inflate(R.layout.music_recommender_analysis, container, false);
		v.setBackgroundColor(Color.WHITE);
		((ImageView) v.findViewById(R.id.spotify_logo)).setImageDrawable(GOImageManager.from(getActivity()).getDesignDrawable("spotify_logo_small"));
		((TextView) v.findViewById(R.id.title)).setText(goTextManager.getString(104500));
		((TextView) v.findViewById(R.id.title)).setTextColor(Color.BLACK);
		((TextView) v.findViewById(R.id.title)).setTypeface(GOFontHelper.getSpotifyBold(getContext()));
		dotsView = (TextView) v.findViewById(R.id.trailing_dots);
		dotsView.setTextColor(Color.BLACK);
		dotsView.setText("");
		dotsView.setTypeface(GOFontHelper.getSpotifyBold(getContext()));
		
		// dotsTimer stays non-null after onStop cancels it, so no new timer is created here later.
		// A TimerTask can only be scheduled once.
		if (dotsTimer == null) {
			dotsTimer = new Timer();
			dotsTimer.scheduleAtFixedRate(dotsTask, 0, dotsIntervalMs);
		}
		
		namesView = (NamesAnimatedView) v.findViewById(R.id.names_view);
		
		// Loaders start only on a first creation.
		if (savedInstanceState == null) {
			// Initialize the list of filters
			getLoaderManager().initLoader(267, null, this);
			
			// Show mode loads the artists of favorited shows (265). Any other enabled mode loads
			// favorited artists directly (266).
			if (Config_Android.Features.Favorite.MODE != Constants.FavoriteMode.Disabled) {
				if (getArguments().getBoolean(EXTRA_USE_FAVORITES)) {
					if (Config_Android.Features.Favorite.MODE == Constants.FavoriteMode.Show) {
						getLoaderManager().initLoader(265, null, this);
					} else {
						getLoaderManager().initLoader(266, null, this);
					}
				}
			}
		}
		
		// Posted again on every view creation.
		handler.postDelayed(timeoutRunnable, timeoutMs);
		
		return v;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		dotsTimer.cancel();
	}
	
	private void startSpotifyFetch() {
		Intent spotifyArtistsFetch = new Intent(getContext(), MusicRecommenderService.class);
		// All three service intents carry resultReceiver under this key.
		spotifyArtistsFetch.putExtra("com.allevan.android.goevent.util.GCSyncService.STATUS_RECEIVER", resultReceiver);
		spotifyArtistsFetch.putExtra(MusicRecommenderService.EXTRA_USE_SPOTIFY, getArguments().getBoolean(EXTRA_USE_SPOTIFY));
		spotifyArtistsFetch.setAction(MusicRecommenderService.ACTION_FETCH_SPOTIFY_TRACK_ARTISTS);
		getActivity().startService(spotifyArtistsFetch);
	}
	
	private void startFacebookFetch() {
		Intent fbLikesFetch = new Intent(getContext(), MusicRecommenderService.class);
		fbLikesFetch.putExtra("com.allevan.android.goevent.util.GCSyncService.STATUS_RECEIVER", resultReceiver);
		fbLikesFetch.putExtra(EXTRA_USE_FACEBOOK, getArguments().getBoolean(EXTRA_USE_FACEBOOK));
		fbLikesFetch.setAction(MusicRecommenderService.ACTION_FETCH_FB_LIKES);
		getActivity().startService(fbLikesFetch);
	}
	
	/**
	 * likes and spotifyArtists are sent as they are, so a source that was not used sends null.
	 */
	private void startRecommendationsFetch() {
		Intent recommendationsFetch = new Intent(getContext(), MusicRecommenderService.class);
		recommendationsFetch.setAction(MusicRecommenderService.ACTION_FETCH_RECOMMENDATIONS);
		recommendationsFetch.putExtra("com.allevan.android.goevent.util.GCSyncService.STATUS_RECEIVER", resultReceiver);
		recommendationsFetch.putExtra(EXTRA_USE_FACEBOOK, getArguments().getBoolean(EXTRA_USE_FACEBOOK));
		recommendationsFetch.putExtra(MusicRecommenderService.EXTRA_USE_SPOTIFY, getArguments().getBoolean(EXTRA_USE_SPOTIFY));
		recommendationsFetch.putExtra(MusicRecommenderService.EXTRA_LIKES, likes);
		recommendationsFetch.putExtra(MusicRecommenderService.EXTRA_SPOTIFY_TRACK_ARTISTS, spotifyArtists);
		
		if (Config_Android.Features.Favorite.MODE != Constants.FavoriteMode.Disabled) {
			if (getArguments().getBoolean(EXTRA_USE_FAVORITES)) {
				if (Config_Android.Features.Favorite.MODE == Constants.FavoriteMode.ArtistEvent) {
					favoriteIds = new ArrayList<String>(GOFavoriteManager.from(getContext()).getArtists());
				}
				// Outside ArtistEvent mode these are the ids collected in onLoadFinished, which
				// adds them only in Show mode.
				favorites = favoriteIds.toArray(new String[favoriteIds.size()]);
				recommendationsFetch.putExtra(MusicRecommenderService.EXTRA_FAVORITES, favorites);
			}
		}
		
		getActivity().startService(recommendationsFetch);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Starting point for the minimum-display check in finishAnalysis.
		startTime = System.currentTimeMillis();
	}

	@Override
    protected String getMetricsViewName() {
	    return "NO_ANALYTICS";
    }

	@Override
	public void onResultReceived(int resultCode, Bundle resultData) {
		
		// Results that arrive after detaching are dropped.
		if (getActivity() == null) {
			return;
		}
		
		
		switch (resultCode) {
			case MusicRecommenderService.RESULT_CODE_LIKES:
				likes = resultData.getStringArray(MusicRecommenderService.RESULT_BUNDLE_LIKES);
				addLikeNames(likes);
				
				// facebookPending is not checked here, because addLikeNames has just cleared it.
				if (pendingLoaderIds.isEmpty() && !spotifyPending) {
					startRecommendationsFetch();
				}
			break;
			
			case MusicRecommenderService.RESULT_CODE_RECOMMENDATIONS:
				finishAnalysis(false);
			break;
			
			case MusicRecommenderService.RESULT_CODE_FAIL:
				// Records in shared preferences that there are no recommender results, then shows
				// the error result.
				getActivity().getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit().putBoolean(GOUtils.getMusicRecommenderHasResults(), false).commit();
				finishAnalysis(true);
			break;
			
			case MusicRecommenderService.RESULT_CODE_RECOMMENDATIONS_PARSING:
				// Once parsing has begun, the timeout is cancelled so a slow parse is not cut
				// short.
				handler.removeCallbacks(timeoutRunnable);
			break;
			
			case MusicRecommenderService.RESULT_CODE_SPOTIFY_TRACK_ARTISTS:
				spotifyArtists = resultData.getStringArray(MusicRecommenderService.RESULT_BUNDLE_SPOTIFY_TRACK_ARTISTS);
				addSpotifyNames(spotifyArtists);
				if (pendingLoaderIds.isEmpty() && !facebookPending && !spotifyPending) {
					startRecommendationsFetch();
				}
			break;
		}
		
	}

	/**
	 * Flags are cleared only after the check, so the check looks at the other sources only.
	 * namesView gets the list only if this source is the last one pending.
	 */
	private void addLikeNames(String[] names) {
		for (String name : names) {
			sourceNames.add(name);
		}
		
		if (!spotifyPending && pendingLoaderIds.isEmpty()) {
			namesView.setSourceNames(sourceNames);
		}
		
		facebookPending = false;
	}
	
	private void addSpotifyNames(String[] names) {
		for (String name : names) {
			sourceNames.add(name);
		}
		
		if (!facebookPending && pendingLoaderIds.isEmpty()) {
			namesView.setSourceNames(sourceNames);
		}
		
		spotifyPending = false;
	}
	
	/**
	 * Example: 3200 ms after start, results appear 1800 ms later. At 6000 ms they appear at once.
	 * Exactly 5000 ms takes the delayed branch with a zero delay.
	 */
	private void finishAnalysis(final boolean isError) {
		handler.removeCallbacks(timeoutRunnable);
		
		long time = System.currentTimeMillis() - startTime;
		if (time > minDisplayMs) {
			// Show results instantly
			showResults(isError);
		} else {
			// Show it only after min duration
			getView().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					showResults(isError);
				}
			}, minDisplayMs - time);
		}
	}
	
	/**
	 * The results list is never animated, and the error flag is added only on error. The cast
	 * depends on whether the fragment is shown in a modal.
	 */
	private void showResults(boolean isError) {
		
		if (getActivity() != null) {
			Bundle bundle = new Bundle();
			bundle.putBoolean(MusicRecommenderResultsFragment.EXTRA_ANIMATE_LIST, false);
			if (isError) {
				bundle.putBoolean(MusicRecommenderResultsFragment.EXTRA_IS_ERROR, isError);
			}
			if (isFragmentInModal()) {
				((GCOneFragmentActivity) getActivity()).replaceFragment(MusicRecommenderResultsFragment.class, bundle);
			} else {
				((GOMainMobileActivity) getActivity()).replaceFragment(MusicRecommenderResultsFragment.class, bundle);
			}
		}
	}

	/**
	 * Loader 267 is not tracked as pending. Loaders 265 and 266 build SQL from the comma-separated
	 * favorite id sets and are added to pendingLoaderIds.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// The names to compare against are not part of the pending loaders
		if (id == 267) {
			return new GOSQLiteCursorLoader(getContext(),
					"SELECT Artists.title AS Title FROM Artists ORDER BY RANDOM() LIMIT 50", null);
		}
		
		String sql = null;
		
		switch (id) {
		case 265:
			// Locale.US keeps %d formatting locale-independent. DISTINCT collapses several
			// favorite shows by the same artist into one row.
			sql = String.format(Locale.US,
					"SELECT DISTINCT Artists.title AS Title, Artists._id AS Id FROM Shows, Artists WHERE Shows.object_type = %1$d AND Shows._id IN (%2$s) AND Artists._id = Shows.object_id ORDER BY Artists.sort_order",
					GOUtils.BaseType.ARTIST,
					MusicRecommenderUtils.csvFromSet(GOFavoriteManager.from(getContext()).getShows()));
			break;
			
		case 266:
			sql = String.format(Locale.US,
					"SELECT Artists.title AS Title, Artists._id AS Id FROM Artists WHERE Artists._id IN (%1$s) ORDER BY Artists.sort_order",
					MusicRecommenderUtils.csvFromSet(GOFavoriteManager.from(getContext()).getArtists()));
			break;
		}
		
		pendingLoaderIds.add(id);
		return new GOSQLiteCursorLoader(getContext(), sql, null);
	}

	/**
	 * Rows from loader 267 go into a fresh list used as compared names. Rows from every other
	 * loader are appended to sourceNames.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		LinkedList<String> names;
		if (loader.getId() != 267) {
			names = sourceNames;
		} else {
			names = new LinkedList<String>();
		}
		
		if (cursor != null && !cursor.isClosed()) {
			
			if (cursor.moveToFirst()) {
				
				int columnTitle = cursor.getColumnIndex("Title");
				int columnId = cursor.getColumnIndex("Id");
				
				do {
					names.add(cursor.getString(columnTitle));
					// Add also the favorite IDs 
					if (columnId != -1 && Config_Android.Features.Favorite.MODE == Constants.FavoriteMode.Show) {
						favoriteIds.add(String.valueOf(cursor.getInt(columnId)));
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		if (loader.getId() == 267) {
			namesView.setComparedNames(names);
		} else {
			// Integer.valueOf makes this remove(Object) and not remove(int index).
			pendingLoaderIds.remove(Integer.valueOf(loader.getId()));
			
			if (pendingLoaderIds.isEmpty() && !facebookPending && !spotifyPending) {
				namesView.setSourceNames(sourceNames);
			}
		}
		
		// When the favorites come in after Facebook and Spotify (or without them), finishing the
		// favorites loader triggers the recommendations. Loader 267 never does.
		if (loader.getId() != 267 && pendingLoaderIds.isEmpty() && !facebookPending && !spotifyPending) {
			startRecommendationsFetch();
		}
	}

	/**
	 * There is nothing to release, since onLoadFinished closes each cursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
	@Override
	public boolean onFastBackgroundDrawingRequested() {
		return false;
	}

}
