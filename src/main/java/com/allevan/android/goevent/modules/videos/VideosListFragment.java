/*
 * Shows the videos stored in the multimedia content provider and opens the tapped one in another
 * app. The syncing base class calls onShowLoading, onShowData and onShowError, which switch the
 * stateful view. A forced onShowData restarts a CursorLoader, and its cursor feeds
 * VideoCursorAdapter. These callbacks share the dataShown flag, which keeps a later loading pass
 * from hiding a list already on screen. VideosService, named by getSyncingIntent, runs the sync;
 * the fragment is retained, so its views are nulled in onDestroyView and checked before each use.
 */
package com.allevan.android.goevent.modules.videos;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.GOSyncingFragment;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.provider.MultimediaContract;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;

import java.util.Date;
import java.util.Locale;

import pt.optimus.optimusalive2011.R;

public class VideosListFragment extends GOSyncingFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	// Cursor column indices used below follow the order of this projection
	private interface VideoColumns {

		String[] columns = { "_id", "goevent_id", "title", "copyright", "video_url", "datetime", "thumbnail_url",
				"hosted_by" };

	}

	private class VideoCursorAdapter extends CursorAdapter {

		public VideoCursorAdapter(Context context) {
			// Starts with no cursor and without auto-requery; onLoadFinished and onLoaderReset
			// supply and clear the cursor through swapCursor.
			super(context, null, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final GOListViewCell cell = (GOListViewCell) view;

			cell.setTitle(cursor.getString(2));
			cell.setSubtitle(cursor.getString(3));

			final Date date = GCSQLiteUtils.dateFromSQLiteDate(cursor.getString(5));
			// Index 5 is datetime; when it can't be turned into a date, dateFromSQLiteDate gives
			// null and the second subtitle is set to null instead of a day-month-year string.
			cell.setSubtitle2(date == null ? null : GCDateUtils.formatDate(getContext(), GCDateUtils.DateFormat.dMMMMyyyy, date));

			final String overlayName = overlayNameFor(cursor.getInt(7));
			cell.setImageViewOverlayName(overlayName);

			final String url = cursor.getString(6);
			cell.getImageView().setUrl(url);
		}

		/**
		 * Maps the hosted_by value read from index 7: 1 gives alw_video_overlay, while 0 or any
		 * other value gives null.
		 */
		private String overlayNameFor(int hostedBy) {
			switch (hostedBy) {
				case 1:
					return "alw_video_overlay";
				default:
					return null;
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final GOListViewCell view = new GOListViewCell(context);
			view.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
			return view;
		}

	}

	private VideoCursorAdapter adapter;

	private StatefulView statefulView;

	private ListView listView;

	/**
	 * Set when data is requested for display and cleared again on error; onShowLoading checks it
	 * so a forced reload does not hide rows already shown.
	 */
	private boolean dataShown = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final GOTextManager tm = GOTextManager.from(getContext());
		final View rootView = inflate(inflater, R.layout.go_list_with_refresh, container);

		this.adapter = new VideoCursorAdapter(getActivity());

		listView = (ListView) rootView.findViewById(android.R.id.list);
		GOColorManager.from(getContext()).removeDefaultListSeparatorColor(listView);
		listView.setAdapter(this.adapter);
		listView.setOnItemClickListener(this);

        statefulView = (StatefulView) rootView.findViewById(R.id.stateful_view);
        statefulView.setLoadingText(tm.getString(110));
        statefulView.setErrorTitle(tm.getString(112));
        statefulView.setErrorSubtitle(tm.getString(50702));
        statefulView.setEmptyTitle(tm.getString(105800));
		statefulView.setImageResources("design_general_empty");
		statefulView.setState(669);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The fragment outlives its views, so later callbacks find these fields null and skip view
		// updates.
		listView = null;
		statefulView = null;
	}

	@Override
	protected void onShowLoading(boolean force, Bundle arguments) {
		super.onShowLoading(force, arguments);

		// Only a forced pass with no data shown yet switches to the loading state; once onShowData
		// has set dataShown, a forced reload leaves the list visible.
		if (!dataShown && force && statefulView != null && listView != null) {
			statefulView.setState(669);
			listView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onShowData(boolean force, Bundle arguments) {
		super.onShowData(force, arguments);

		// Restarting rather than initialising the loader reruns the query on each forced pass, so
		// freshly synced rows are read; reusing one loader id replaces the earlier loader.
		if (force && getActivity() != null) {
			dataShown = true;
			getActivity().getLoaderManager().restartLoader(260, Bundle.EMPTY, this);
		}
	}

	@Override
	protected void onShowError(boolean force, Bundle arguments) {
		super.onShowError(force, arguments);

		if (force && statefulView != null && listView != null) {
			dataShown = false;
			statefulView.setState(668);
			listView.setVisibility(View.GONE);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// With no selection every stored video is queried, ordered by sort_order ascending; this
		// column order fixes the indices read by the adapter and onItemClick.
		return new CursorLoader(getActivity(), MultimediaContract.Videos.CONTENT_URI, VideoColumns.columns, null, null, "sort_order ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if ((statefulView != null) && (listView != null)) {
			// A null cursor or zero rows sets state 667 and hides the list; one or more rows set
			// 666 and show it.
			if ((data == null) || (data.getCount() == 0)) {
				statefulView.setState(667);
				listView.setVisibility(View.GONE);
			} else {
				statefulView.setState(666);
				listView.setVisibility(View.VISIBLE);
			}
		}

		if (this.adapter != null) {
			// The cursor is swapped in even when the views are gone, so the adapter holds the
			// loader's latest result; swapCursor leaves closing the old cursor to the loader.
			this.adapter.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (this.adapter != null) {
			this.adapter.swapCursor(null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Cursor cursor = this.adapter.getCursor();
		cursor.moveToPosition(position);

		final GOAudioManager am = GOAudioManager.from(getContext());
		am.stop();

		final GOMetricsManager mm = GOMetricsManager.from(getContext());
		// Index 1 is goevent_id; for example, id 42 sends the view /media/video/42, and Locale.US
		// keeps the digits ASCII.
		mm.sendView(String.format(Locale.US, "/media/video/%d", cursor.getInt(1)));

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// Index 4 is video_url; ACTION_VIEW lets the system choose an app that handles that URI.
		intent.setData(Uri.parse(cursor.getString(4)));
		startActivity(intent);
	}

	@Override
	protected Intent getSyncingIntent() {
		return new Intent(getContext(), VideosService.class);
	}

	@Override
	protected boolean isOutdated() {
		return true;
	}

	@Override
	protected boolean isFragmentRetained() {
		return true;
	}

	@Override
	protected String getMetricsViewName() {
		return "/media/videos";
	}

}
