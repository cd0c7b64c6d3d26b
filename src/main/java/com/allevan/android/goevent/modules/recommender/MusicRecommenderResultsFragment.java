/*
 * Shows the user's music recommendations from a content provider, split into perfect-match and
 * non-perfect-match groups, and lets the user turn them into a Spotify playlist. onCreateView
 * picks one of three paths: the error argument, a stored "has results" flag that starts the
 * loader, or the empty state. The loader hands its cursor to onLoadFinished, which runs
 * processCursor to fill the match counts and title lists before swapping the cursor into the
 * adapter; bindView then reads those counts for its group headers. The playlist button runs
 * createPlaylist, which either opens the playlist modal, refreshes the Spotify token first, or
 * starts a login whose result comes back through onActivityResult. openPlaylistProcessor reads the
 * title lists, so processCursor must have run before it.
 */
package com.allevan.android.goevent.modules.recommender;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCIntent;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.gcframework.widget.GCToolbar;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.GODetailsIntent;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.provider.UserDataContract;
import com.allevan.android.goevent.goframework.util.GOFontHelper;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;
import com.allevan.android.goevent.modules.base.audio.streamingservice.spotify.SpotifyUtils;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;

import java.util.ArrayList;

import pt.optimus.optimusalive2011.R;

/**
 * Serves as the callbacks for one cursor loader, the list's click listener and the toolbar's item
 * listener.
 */
public class MusicRecommenderResultsFragment extends GOFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
		GCToolbar.OnToolbarItemSelectedListener {

	private ResultsAdapter adapter;
	private StatefulView statefulView;
	private ListView listView;
	/**
	 * Set only by processCursor and read by the adapter for the header text of the perfect-match
	 * group.
	 */
	private int perfectMatchCount;
	private int nonPerfectMatchCount;
	/**
	 * Titles of rows whose PerfectMatch is 0; openPlaylistProcessor prefers this list over
	 * allTitles.
	 */
	private ArrayList<String> nonPerfectTitles;
	private ArrayList<String> allTitles;
	/**
	 * Filled from the playlist modal's result and passed back to the next modal launch.
	 */
	private String playlistId;
	private Button playlistButton;
	/**
	 * Because the instance is retained, this survives view recreation, so the fade-in runs at most
	 * once per fragment instance.
	 */
	private boolean listAnimated = false;

	/**
	 * Only the presence of this key is checked, never its value.
	 */
	public static final String EXTRA_IS_ERROR = "com.allevan.android.goevent.extra.IS_ERROR";
	public static final String EXTRA_ANIMATE_LIST = "com.allevan.android.goevent.extra.ANIMATE_LIST";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keeps fields such as the title lists, counts and playlistId across configuration
		// changes.
		setRetainInstance(true);

		// Get Text Manager
		final GOTextManager gcTextManager = GOTextManager.from(getContext());

		// Inflate
		final View v = inflater.inflate(R.layout.music_recommender_results, container, false);

		// Background
		v.setBackgroundColor(Color.WHITE);

		// Playlist Button
		playlistButton = (Button) v.findViewById(R.id.playlist_button);
		playlistButton.setTextColor(Color.WHITE);
		GCViewUtils.setBackground(playlistButton, GOColorManager.from(getContext()).getSpotifyButtonBackgroundRectDrawable());
		GOFontHelper.setKerningText(gcTextManager.getString(110006), playlistButton);
		playlistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				createPlaylist();
			}
		});
		playlistButton.setTypeface(GOFontHelper.getSpotifyBold(getContext()));
		// Each layout pass that still finds the text on more than one line lowers the size by one
		// pixel. The size change asks for a new layout, so the text shrinks step by step until it
		// fits on one line.
		playlistButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Shrink the text until it fits on a single line
				if (playlistButton.getLineCount() > 1) {
					// For example, 42px text that wraps becomes 41px, and the next layout checks
					// again.
					playlistButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, playlistButton.getTextSize() - 1);
				}
			}
		});

		// Spotify logo
		ImageView spotifyLogo = (ImageView) v.findViewById(R.id.spotify_logo);
		spotifyLogo.setImageDrawable(GOImageManager.from(getActivity()).getDesignDrawable("spotify_logo_small"));


		//Toolbar
	    final GCToolbar toolbar = new GCToolbar(getActivity(), this);
	    toolbar.inject(v);
	    toolbar.setBackgroundColor(GOColorManager.from(getContext()).getColor("spotify_green"));

		//Title
		final TextView titleTv = (TextView) v.findViewById(R.id.title);
		titleTv.setTextColor(Color.BLACK);
		titleTv.setText(gcTextManager.getString(104600));
		titleTv.setTypeface(GOFontHelper.getSpotifyBold(getContext()));

		// Adapter.
		adapter = new ResultsAdapter(getActivity());

		// List View.
		listView = (ListView) v.findViewById(android.R.id.list);
		// Clears the default divider before the black separator is set below.
		GOColorManager.from(getContext()).removeDefaultListSeparatorColor(listView);
		listView.setOnItemClickListener(this);
		if (adapter != null) {
			listView.setAdapter(adapter);
		}
		// Stays hidden until onLoadFinished receives a non-empty cursor.
		listView.setVisibility(View.GONE);

		// List separator
		GOColorManager.from(getContext()).setListSeparatorColor(listView, "black");

		// Stateful View.
		statefulView = (StatefulView) v.findViewById(R.id.stateful_view);
		statefulView.setErrorTitle(gcTextManager.getString(50701));
		statefulView.setErrorSubtitle(gcTextManager.getString(104602));
		statefulView.setEmptyTitle(gcTextManager.getString(50704));
		statefulView.setImageResources(null);


		// Precedence: the error argument wins; otherwise the stored flag decides between loading
		// results and showing the empty state.
		if (getArguments() != null && getArguments().containsKey(EXTRA_IS_ERROR)) {
			statefulView.setState(668);
			titleTv.setVisibility(View.GONE);
			playlistButton.setVisibility(View.GONE);
		} else if (getActivity().getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).getBoolean(GOUtils.getMusicRecommenderHasResults(), false)) {
			// restartLoader drops any existing loader with this id, so each view creation runs a
			// fresh query.
			getActivity().getLoaderManager().restartLoader(264, null, this);
		} else {
			// Reached when there is no error argument and the stored flag is false or missing.
			statefulView.setState(667);
			titleTv.setVisibility(View.GONE);
			playlistButton.setVisibility(View.GONE);
		}

		setRetainInstance(true);
		// Animates only when the caller asked for it and this instance has not animated before.
		if (getArguments() != null && getArguments().getBoolean(EXTRA_ANIMATE_LIST, false) && !listAnimated) {
			LayoutAnimationController animation = new LayoutAnimationController(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
			listView.setLayoutAnimation(animation);
			listAnimated = true;
		} else {
			// Cleared so a recreated view does not replay the fade-in.
			listView.setLayoutAnimation(null);
		}


		return v;
	}


	@Override
	public void createToolbarOptions(GCToolbar toolbar) {
		toolbar.addItem("ic_action_bar_restart", R.id.action_bar_refresh, GOTextManager.from(getContext()).getString(104603), 0, "spotify_green_pressed", "white");
	}

	//
	// Toolbar Items Listener
	//

	@Override
	public void onToolbarItemSelected(View v, int itemId) {

		Bundle args = new Bundle();

		switch (itemId) {
			case R.id.action_bar_refresh:
				// The host activity type depends on whether the fragment is shown modally. Either
				// branch replaces this screen with the welcome fragment, which restarts the
				// recommender flow.
				if (isFragmentInModal()) {
					((GCOneFragmentActivity)getActivity()).replaceFragment(MusicRecommenderWelcomeFragment.class, args);
				} else {
					((GOMainMobileActivity)getActivity()).replaceFragment(MusicRecommenderWelcomeFragment.class, args);
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected String getMetricsViewName() {
		return "/musicrecommender/results";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle b = new Bundle();
		// The adapter's cursor position is shared with binding, so it is moved to the clicked row
		// before its columns are read.
		adapter.getCursor().moveToPosition(position);
		int eventType = GCCursor.getInt(adapter.getCursor(), "Type");
		int eventId = GCCursor.getInt(adapter.getCursor(), "_id");
		b.putInt(GODetailsIntent.EXTRA_GOEVENT_ID, eventId);
		b.putInt(GODetailsIntent.EXTRA_GOEVENT_TYPE, eventType);
		// The detail screen class is chosen from the row's event type.
		startFragment(this, DetailViewConfiguration.getDetailClassForType(eventType), b);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Null projection, selection and sort order: every column of every recommendation, in the
		// provider's default order.
		return new CursorLoader(getContext(), UserDataContract.Recommendations.CONTENT_URI, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The do-while in processCursor reads the first row unconditionally, so this check keeps
		// empty cursors away from it.
		if (cursor == null || cursor.getCount() == 0) {
			statefulView.setVisibility(View.VISIBLE);
			statefulView.setState(667);
			playlistButton.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.VISIBLE);

			// Runs before swapCursor so the counts exist when the adapter binds the first headers.
			processCursor(cursor);

			adapter.swapCursor(cursor);
		}
	}

	/**
	 * Counts the rows in each group and collects titles in a single pass, then rewinds the cursor.
	 */
	private void processCursor(Cursor cursor) {
		// Locals shadow the fields and are copied into them only after the loop finishes.
		int perfectMatchCount = 0;
		int nonPerfectMatchCount = 0;
		nonPerfectTitles = new ArrayList<String>();
		allTitles = new ArrayList<String>();

		cursor.moveToFirst();
		do {
			int isPerfectMatch = GCCursor.getInt(cursor, "PerfectMatch");
			if (isPerfectMatch == 0) {
				nonPerfectMatchCount += 1;
			} else {
				perfectMatchCount += 1;
			}

			String title = GCCursor.getString(cursor, "Title");
			if (isPerfectMatch == 0) {
				nonPerfectTitles.add(title);
			}
			allTitles.add(title);

		} while (cursor.moveToNext());
		// Rewinds so the cursor starts at the first row when the adapter receives it.
		cursor.moveToFirst();

		this.perfectMatchCount = perfectMatchCount;
		this.nonPerfectMatchCount = nonPerfectMatchCount;

		// Reports only the non-perfect count as the metric value.
		GOMetricsManager.from(getActivity()).sendEvent("feature_musicrecommender", "count", String.valueOf(nonPerfectMatchCount), null);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the old cursor from the adapter so it is no longer referenced.
		adapter.swapCursor(null);
	}

	//
	// Adapter.
	//

	private class ResultsAdapter extends CursorAdapter {

		/**
		 * Prepended to the ReferencedBy value in non-perfect-match subtitles.
		 */
		private String referencedByPrefix;

		@SuppressWarnings("deprecation")
		public ResultsAdapter(Context context) {
			// Starts with no cursor and without auto-requery; rows arrive later through swapCursor
			// in onLoadFinished.
			super(context, null, false);
			GOTextManager textManager = GOTextManager.from(context);
			referencedByPrefix = textManager.getString(104601);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			final GOListViewCell cell = (GOListViewCell) view;

			cell.setTitle(GCCursor.getString(cursor, "Title"));

			int isPerfectMatch = GCCursor.getInt(cursor, "PerfectMatch");
			if (isPerfectMatch == 0) {
				String referencedBy = GCCursor.getString(cursor, "ReferencedBy");
				// For example, ReferencedBy "Artist" becomes prefix + "Artist". A null or empty
				// value leaves the cell with no subtitle.
				cell.setSubtitle(TextUtils.isEmpty(referencedBy) ? null : referencedByPrefix + referencedBy);
			} else {
				cell.setSubtitle(null);
			}

			int type = GCCursor.getInt(cursor, "Type");
			int eventId = GCCursor.getInt(cursor, "_id");
			GOImageManager.from(context).setThumbnailImage(cell.getImageView(), type, eventId, GCCursor.getString(cursor, "PhotoSuffix"));

			// Header counts are totals for the whole cursor, taken from processCursor, and the
			// quantity string is picked by that count.
			if (isGroupStart(cursor)) {
				if (isPerfectMatch == 0) {
					cell.setHeader(GOTextManager.from(getContext()).getStringQuantity(20022, nonPerfectMatchCount, nonPerfectMatchCount));
				} else {
					cell.setHeader(GOTextManager.from(getContext()).getStringQuantity(20021, perfectMatchCount, perfectMatchCount));
				}
			} else {
				// Reused cells would otherwise keep a header from an earlier row.
				cell.setHeader("");
			}
		}

		// True when the row starts a new group (first row, or perfect-match flag differs from the previous row)
		private boolean isGroupStart(Cursor cursor) {
			// For flags 1,1,0,0, positions 0 and 2 start groups. A non-zero position steps back
			// one row and returns, so bindView sees the cursor on the same row afterwards.
			if (cursor.getPosition() == 0) {
				return true;
			}
			int currentIsPerfectMatch = GCCursor.getInt(cursor, "PerfectMatch");
			cursor.moveToPrevious();
			int previousIsPerfectMatch = GCCursor.getInt(cursor, "PerfectMatch");
			cursor.moveToNext();
			return currentIsPerfectMatch != previousIsPerfectMatch;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Styling is done once per new cell; bindView only sets row content.
			final GOListViewCell cell = new GOListViewCell(context);
			cell.setSize(GOListViewCell.CellSize.Small);
			cell.getTitleView().setTypeface(GOFontHelper.getSpotifyBold(context));
			cell.getTitleView().setTextColor(Color.BLACK);
			cell.getSubtitle().setTypeface(GOFontHelper.getSpotify(context));
			cell.getSubtitle().setTextColor(Color.BLACK);
			cell.getHeader().setTypeface(GOFontHelper.getSpotify(context));
			cell.getHeader().setTextColor(Color.BLACK);
			GCViewUtils.setBackground(cell.getHeader(), null);
			cell.setListSeparatorColor(Color.BLACK);
			// State-list background switches between the two named colors with the cell's state.
			cell.setBackgroundColor(GOColorManager.from(getContext()).getStateListColorDrawable("transparent", "music_recommender_gray"));
			return cell;
		}
	}

	@Override
	public boolean onFastBackgroundDrawingRequested() {
		return false;
	}

	//
	// Playlist creation
	//

	private void createPlaylist() {
		// Three paths: valid token opens the modal at once; a refreshable token is refreshed
		// first; otherwise a login starts.
		if (SpotifyUtils.isTokenValid(getActivity())) {
			openPlaylistProcessor();
		} else if (SpotifyUtils.canRefreshToken(getActivity())) {
			// The refresh runs asynchronously. Success opens the modal; failure falls back to
			// login.
			SpotifyUtils.refreshToken(getActivity(), new SpotifyUtils.TokenSwapListener() {
				@Override
				public void onSwapped() {
					openPlaylistProcessor();
				}

				@Override
				public void onFailure() {
					loginToSpotify();
				}
			});
		} else {
			loginToSpotify();
		}
	}

	private void openPlaylistProcessor() {
		Bundle params = new Bundle();
		// Null on the first launch; after a successful creation it carries the id returned by the
		// modal.
		params.putString(MusicRecommenderPlaylistProcessorFragment.RESULT_PLAYLIST_URL, playlistId);
		// Non-perfect titles are preferred. For example, with 3 perfect and 0 non-perfect rows,
		// all 3 titles are sent.
		ArrayList<String> names = (nonPerfectTitles.size() > 0 ? nonPerfectTitles : allTitles);
		params.putStringArrayList(MusicRecommenderPlaylistProcessorFragment.EXTRA_RECOMMENDED_ARTISTS_NAMES, names);
		Intent modalFragmentActivityIntent = FeatureHelper.createModalFragmentActivity(getContext(), GOBlurModalOneFragmentActivity.class, MusicRecommenderPlaylistProcessorFragment.class, params);
		modalFragmentActivityIntent.putExtra(GCIntent.EXTRA_BLUR_BACKGROUND, true);
		modalFragmentActivityIntent.putExtra(GCIntent.EXTRA_HIDE_DISMISS_ARROW, true);
		// This request code is what onActivityResult matches to tell the modal's result from a
		// login result.
		startActivityForResult(modalFragmentActivityIntent, 40061);
		GOMetricsManager.from(getActivity()).sendEvent("partner", "spotify", "/musicrecommender/playlist/create", null);
	}

	private void loginToSpotify() {
		SpotifyUtils.login(getActivity());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result can arrive after the fragment has detached; without an activity there is
		// nothing to show.
		if (getActivity() == null) {
			return;
		}

		if (requestCode == 40061 && data != null) {
			playlistId = data.getStringExtra(MusicRecommenderPlaylistProcessorFragment.RESULT_PLAYLIST_URL);

			// A null id shows the error dialog; any other value is kept for the next modal launch.
			if (playlistId == null) {
				showPlaylistError();
			}
		} else {
			// Every other result, including request 40061 without data, is handed to the Spotify
			// login handler. A successful login opens the playlist modal directly.
			SpotifyUtils.onLoginActivityResult(getContext(), requestCode, resultCode, data, new SpotifyUtils.SpotifyConnectionListener() {
				@Override
				public void onConnectionSucceed(int spotifyResultCode) {
					openPlaylistProcessor();
				}

				@Override
				public void onConnectionFailed(int spotifyResultCode) { }
			});
		}
	}

	private void showPlaylistError() {
		// The positive button has no listener, so it only dismisses the dialog.
		new AlertDialog.Builder(getActivity())
				.setMessage(GOTextManager.from(getActivity()).getString(110009))
				.setPositiveButton(GOTextManager.from(getActivity()).getString(100), null)
				.create()
				.show();
	}
}
