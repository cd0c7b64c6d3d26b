/*
 * Lists one venue's shows from ShowsExtended, with the venue title and an optional locate button
 * as fixed header rows. onCreateView builds the headers and the stateful texts from a direct
 * Venues query. onActivityCreated then either starts the cursor loader or goes straight to the
 * empty state, and onLoadFinished installs or swaps the cursor and picks the state.
 * ScheduleAdapter formats each row's hours and puts a day heading on the first row of each day; a
 * click opens that row's object through DetailViewConfiguration.
 */
package com.allevan.android.goevent.modules.base.schedule.venue;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.GODetailsIntent;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.format.CursorFormatter;
import com.allevan.android.goevent.goframework.list.HeaderChecker;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteCursorLoader;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;
import com.allevan.android.goevent.goframework.widget.adapter.GOSimpleCursorAdapter;
import com.allevan.android.goevent.goframework.widget.detail.item.GOButtonItem;
import com.allevan.android.goevent.goframework.widget.detail.item.GOTitleItem;
import com.allevan.android.goevent.modules.base.detail.GODetailFragment;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import pt.optimus.optimusalive2011.R;

/**
 * A venue's shows by day (args VENUE_ID, HAS_DATA: false shows the empty state, HIDE_LOCATE_ON_MAP);
 * a show opens its artist's or event's detail.
 */
public class VenueScheduleListFragment extends GOFragment implements LoaderManager.LoaderCallbacks<Cursor>,
      AdapterView.OnItemClickListener {

   public static final String EXTRA_VENUE_ID = "com.allevan.android.goevent.extra.VENUE_ID";
   /**
    * Read with a default of true, so only an explicit false skips the loader and shows the empty
    * state.
    */
   public static final String EXTRA_HAS_DATA = "com.allevan.android.goevent.extra.HAS_DATA";

   private int venueId;
   private ListView list;
   private StatefulView state;
   private GOSimpleCursorAdapter adapter;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // -1 when the argument is missing, which matches no venue and no show.
      venueId = getArguments().getInt(EXTRA_VENUE_ID, -1);
      final View view = inflate(inflater, R.layout.go_detail_list, container);
      list = view.findViewById(android.R.id.list);
      state = view.findViewById(R.id.stateful_view);
      GOColorManager.from(getContext()).removeDefaultListSeparatorColor(list);
      list.setOnItemClickListener(this);
      // Selects VENUE_COLUMNS so this cursor can be passed to GODetailFragment.getLocateIntent. An
      // unknown venue adds no header rows.
      final Cursor venue = GOSQLiteProvider.getInstance(getContext()).getDatabase().rawQuery(
            "SELECT " + GODetailFragment.VENUE_COLUMNS + " FROM Venues WHERE _id = ?", new String[] {String.valueOf(venueId)});
      try {
         if (venue.moveToFirst()) {
            final String title = GCCursor.getString(venue, "VenueTitle");
            addHeader(new GOTitleItem(title));
            // The venue title doubles as the empty state's title.
            state.setEmptyTitle(title);
            // GODetailFragment sets this flag when it opens this screen from a venue's detail, so
            // no locate button is added then.
            final Intent locate = getArguments().getBoolean(GODetailFragment.EXTRA_HIDE_LOCATE_ON_MAP, false)
                  ? null : GODetailFragment.getLocateIntent(getContext(), venue);
            if (locate != null) {
               addHeader(new GOButtonItem(GOTextManager.from(getContext()).getString(100703), null, v -> startActivity(locate)));
            }
         }
      } finally {
         venue.close();
      }
      state.setEmptySubtitle(GOTextManager.from(getContext()).getString(100706));
      state.setErrorTitle(GOTextManager.from(getContext()).getString(50701));
      state.setImageResources("design_general_empty");
      return view;
   }

   /**
    * Headers are added here, before onLoadFinished sets the adapter. They carry null data and
    * cannot be selected.
    */
   private void addHeader(Item item) {
      final ItemView view = item.newView(getActivity(), list);
      view.prepareItemView();
      view.setObject(item);
      list.addHeaderView((View) view, null, false);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // The loader gets id 0 and no args; onCreateLoader queries by venueId alone.
      if (getArguments().getBoolean(EXTRA_HAS_DATA, true)) {
         getLoaderManager().initLoader(0, null, this);
      } else {
         show(667);
      }
   }

   /**
    * The list is visible only for status 666; any other status hides it and leaves the stateful
    * view showing.
    */
   private void show(int status) {
      state.setState(status);
      list.setVisibility(status == 666 ? View.VISIBLE : View.GONE);
   }

   @Override
   protected String getMetricsViewName() {
      return "/venue/" + venueId + "/schedule";
   }

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      // The aliases match what the adapter and onItemClick read. Ordering by day first keeps each
      // day's rows adjacent, which the header checker relies on.
      return new GOSQLiteCursorLoader(getContext(),
            "SELECT _id, object_type AS ObjectType, object_id AS Id, object_title AS Title, object_photo_suffix AS PhotoSuffix, "
                  + "ref_date AS RefDate, date_start AS DateStart, time_start AS TimeStart, time_end AS TimeEnd FROM ShowsExtended"
                  + " WHERE venue_id = ? ORDER BY ref_date, date_start, time_start, object_title",
            new String[] {String.valueOf(venueId)});
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      // Loader results can arrive after the view is gone, and nothing is touched then.
      if (getView() == null) {
         return;
      }
      // A null cursor is shown as the error state, 668.
      if (cursor == null) {
         show(668);
         return;
      }
      // The adapter is created on the first result and only gets a new cursor after that.
      if (adapter == null) {
         list.setAdapter(adapter = new ScheduleAdapter(getActivity(), cursor));
      } else {
         adapter.changeCursor(cursor);
      }
      // An empty result shows 667, with the venue title and text 100706.
      show(cursor.getCount() > 0 ? 666 : 667);
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader) {
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Header rows carry null data, so a click on one gives null and is ignored.
      final Cursor cursor = (Cursor) parent.getItemAtPosition(position);
      if (cursor != null) {
         final int type = GCCursor.getInt(cursor, "ObjectType");
         final Bundle args = new Bundle();
         args.putInt(GODetailsIntent.EXTRA_GOEVENT_ID, GCCursor.getInt(cursor, "Id"));
         args.putInt(GODetailsIntent.EXTRA_GOEVENT_TYPE, type);
         // The type and id come from the show's object, so the detail that opens is that event's
         // or artist's.
         startFragment(this, DetailViewConfiguration.getDetailClassForType(type), args);
      }
   }

   /** Rows grouped under their festival day, with their hours as subtitle. */
   private static class ScheduleAdapter extends GOSimpleCursorAdapter {

      ScheduleAdapter(Context context, Cursor cursor) {
         super(context, cursor, "_id", GOListViewCell.CellSize.Small);
      }

      @Override
      public CursorFormatter getSubtitleFormatter() {
         return (context, reusable, cursor) -> {
            // The builder is reused from row to row, so it is cleared first. Without a start time
            // the subtitle stays empty.
            reusable.setLength(0);
            if (GCCursor.getTime(cursor, "TimeStart") != null) {
               reusable.append(GCDateUtils.formatWith(context, GCCursor.getDate(cursor, "DateStart"), GCCursor.getTime(cursor, "TimeStart"),
                     null, GCCursor.getTime(cursor, "TimeEnd"), GCCursor.getDate(cursor, "RefDate")));
            }
            return reusable;
         };
      }

      @Override
      public HeaderChecker<?> getHeaderChecker(Cursor c) {
         return new HeaderChecker<String>() {
            @Override
            public StringBuilder computeHeader(Context context, Cursor cursor, StringBuilder reusable) {
               reusable.setLength(0);
               // Peeks at the previous row and then moves back, because the caller goes on reading
               // this row. For days A, A, B the headings fall on rows 0 and 2; row 0 always gets
               // one because moveToPrevious fails there.
               final int position = cursor.getPosition();
               final String day = GCCursor.getString(cursor, "RefDate");
               final boolean first = !cursor.moveToPrevious() || !TextUtils.equals(day, GCCursor.getString(cursor, "RefDate"));
               cursor.moveToPosition(position);
               // Days are compared as strings but written only when they parse as a date.
               if (first && GCCursor.getDate(cursor, "RefDate") != null) {
                  reusable.append(GCDateUtils.formatDate(context, GCDateUtils.DateFormat.EEEdMMM, GCCursor.getDate(cursor, "RefDate")));
               }
               return reusable;
            }

            @Override
            public void setCursor(Cursor cursor) {
            }
         };
      }
   }
}
