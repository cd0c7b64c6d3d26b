/*
 * Shows the user's favourite events and artists in a swipe-to-dismiss list, read from SQLite by a
 * cursor loader whose query embeds the favourite ids held by the favourite manager. onStart and
 * onPageSelected restart that loader and register for favourite changes. onPause unregisters and,
 * outside right-menu mode, starts a one-minute refresh timer. Each finished load feeds the
 * adapter, broadcasts the favourite count locally, switches between the list and the stateful
 * empty or error view, and scrolls toward the current time. Swiping a row removes that favourite.
 * The share footer turns the adapter's current cursor into text grouped by date.
 */
package com.allevan.android.goevent.root.mobile;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.GODetailsIntent;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.format.CursorFormatter;
import com.allevan.android.goevent.goframework.list.TimeSmartIndexFinder;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.share.GOIntentChooser;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteCursorLoader;
import com.allevan.android.goevent.goframework.util.GOAppInfo;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;
import com.allevan.android.goevent.goframework.widget.GOListViewCellAccessorized;
import com.allevan.android.goevent.goframework.widget.adapter.GOSimpleCursorAdapter;
import com.allevan.android.goevent.goframework.widget.detail.item.GOButtonItem;
import com.allevan.android.goevent.goframework.widget.detail.itemview.GORightAccessoryView;

import de.timroes.android.listview.EnhancedListView;

import greendroid.widget.itemview.ItemView;

import java.util.Date;
import java.util.Locale;

import pt.optimus.optimusalive2011.R;

/**
 * This class is the right menu favorites fragment.
 *
 */
public class GOFavoritesFragment extends GORightMenuSubFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
    GOFacebook.FacebookUserListener, GOFavoriteManager.FavoriteListener, EnhancedListView.OnDismissCallback {
    /**
     * Argument key for the mode. Only an explicit true makes the fragment the right-menu variant
     * with loader id 22. Missing arguments or a false value give the other mode with loader id 23.
     */
    public final static String EXTRA_IS_RIGHT_MENU = "com.allevan.android.goevent.extras.EXTRA_IS_RIGHT_MENU";

    //navigation
    public final static String BROADCAST_FAV_COUNT = "com.allevan.android.goevent.extras.BROADCAST_FAV_COUNT";
    /**
     * Extra key for the int count sent with BROADCAST_FAV_COUNT after every finished load. The
     * count is 0 while no adapter exists.
     */
    public final static String BROADCAST_FAV_COUNT_KEY = "com.allevan.android.goevent.extras.BROADCAST_FAV_COUNT_KEY";

    /**
     * Set once in onCreate. It decides whether onPause starts the minute timer and, together with
     * isVisible, whether the timer keeps rescheduling itself.
     */
    private boolean isRightMenu;

    /**
     * Null until the first non-null cursor arrives in onLoadFinished, so every reader of the
     * adapter checks for null first.
     */
    protected GOSimpleCursorAdapter adapter;

    /**
     * Both modes use the activity's loader manager rather than the fragment's. The two ids keep
     * the two variants from restarting or destroying each other's loader.
     */
    private int loaderId;
    /**
     * Read by minuteRefreshRunnable. A right-menu instance keeps its timer running only while this
     * is true.
     */
    private boolean isVisible;

    private EnhancedListView listView;

    /**
     * Bound to the looper of the thread that constructs the fragment. Both runnables are posted
     * through this one handler, so removeCallbacks on it can cancel them.
     */
    private Handler handler = new Handler();

    //saved state
    private String lastSelectedKey;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Mode and loader id are fixed here, before any view or loader exists, because
        // onCreateLoader and specificRefresh depend on loaderId.
        super.onCreate(savedInstanceState);
        //if extra .. then right menu, if not infomenu
        if ((getArguments() != null) && (getArguments().getBoolean(EXTRA_IS_RIGHT_MENU, false))) {
            isRightMenu = true;
            loaderId = 22;
        } else {
            isRightMenu = false;
            loaderId = 23;

        }
        lastSelectedKey = null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader lives in the activity's loader manager, so it would outlive this fragment
        // unless destroyed here. The listener removal repeats onPause's, in case the fragment is
        // destroyed without a matching pause.
        getActivity().getLoaderManager().destroyLoader(loaderId);
        GOFavoriteManager.from(getContext()).removeFavoriteListener(this);
        // The minute refresh that onPause started ends with the fragment.
        handler.removeCallbacks(minuteRefreshRunnable);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onStart and onPageSelected, so favourite changes made
        // while paused do not trigger reloads from this instance.
        GOFavoriteManager.from(getContext()).removeFavoriteListener(this);
        refresh();

        if (!isRightMenu) {
            // 60000 ms is one minute. After the first run, the runnable reposts itself on the same
            // delay.
            handler.postDelayed(minuteRefreshRunnable, 60000);
        }
    }

    /**
     * Refreshes the list every minute.
     */
    private Runnable minuteRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other queued copy first, so repeated posting never leaves more than one
            // timer pending.
            handler.removeCallbacks(this);
            specificRefresh();
            // In info-menu mode the timer runs until onPageSelected or onDestroy removes it. In
            // right-menu mode it stops as soon as isVisible is false.
            if (isVisible || !isRightMenu) {
                handler.postDelayed(this, 60000);
                Log.i(RightMenuFragment.class.getSimpleName(), "Refreshing right menu after one minute");
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start so that favourites changed elsewhere while stopped appear, then
        // listens for further changes.
        this.specificRefresh();
        GOFavoriteManager.from(getContext()).addFavoriteListener(this);
    }

    @Override
    public void onPageSelected(final int position) {
        this.specificRefresh();
        GOFavoriteManager.from(getContext()).addFavoriteListener(this);
        // The page is now showing and reloads as favourites change, so the minute timer started by
        // onPause is cancelled.
        handler.removeCallbacks(minuteRefreshRunnable);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset,
                               final int positionOffsetPixels) {
        // Nothing to do here
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        // Nothing to do here
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent. The returned root is attached by the fragment machinery, not
        // by the inflater.
        final View favoritesView = inflater.inflate(R.layout.favorites_list, null);

        //initialize list
        listView = (EnhancedListView) favoritesView.findViewById(R.id.fav_list);
        GOColorManager.from(getContext()).removeDefaultListSeparatorColor(listView);

        // Swiping a row calls onDismiss, which removes the favourite.
        listView.setDismissCallback(this);
        listView.enableSwipeToDismiss();

        // Footer share button using text id 114. The chooser is built inside onClick, so the
        // shared text reflects the cursor at click time, not at view creation.
        final GOButtonItem item =
            new GOButtonItem(GOTextManager.from(getContext()).getString(
                114),
                "detail_button_share_android", new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        getSharingProvider().createDialog(getActivity()).show();
                    }
                });
        final ItemView itemView = item.newView(getContext(), listView);
        itemView.prepareItemView();
        itemView.setObject(item);
        // Added before onLoadFinished sets the adapter, because ListView on older platform
        // releases rejects footers added after setAdapter. The footer takes the position after the
        // last cursor row.
        listView.addFooterView((View) itemView);

        dressStatefullView(favoritesView, getContext());

        mEmptyOrOneLayout = (ViewGroup) favoritesView.findViewById(R.id.empty_or_one_frame);
        // mEmptyOrOneLayout must be assigned before this call and before updateEmptyOrOneView,
        // which both use it.
        addEmptyOrOneFavoriteButton();

        //Facebook list sync listener
        final GOFacebook facebook = GOFacebook.from(getContext());
        // Connection changes reach onUserConnected, onUserDisconnected and onUserNotConnected,
        // each of which recomputes the empty-or-one zone.
        facebook.registerUserListener(getActivity(), this);

        // Requires the parent fragment to be a RightMenuFragment, since the sync receiver switches
        // that parent's pager to the favourites tab.
        final RightMenuFragment rightMenuFragment = (RightMenuFragment) getParentFragment();
        // The ResultReceiver's handler makes onReceiveResult run on this thread's looper. Any sync
        // result, whatever its code, reloads the list and brings the favourites tab forward.
        facebook.setFacebookFavoritesSyncReceiver(new ResultReceiver(new Handler()) {

            @Override
            protected void onReceiveResult(final int resultCode, final Bundle resultData) {
                specificRefresh();
                rightMenuFragment.setActiveFragment(RightMenuFragment.RightMenuPagerAdapter.FAVORITES_TAB);

            }
        });

        return favoritesView;
    }

    /**
     * Adds the music recommender button shown in the empty-or-one favorite zone.
     */
    protected void addEmptyOrOneFavoriteButton(){
        addEmptyButton(
            GOTextManager.from(getActivity()).getString(100520),
            "rightmenu_button_musicrecommender_android", "rightMenu_favoritesZone_text",
            mOnClickMusicrecommender);
    }

    /** The empty-or-one zone also shows while the list holds a single favourite. */
    @Override
    protected void updateEmptyOrOneView() {
        // Example: with 0 rows the superclass decides visibility alone. With exactly 1 row the
        // zone is forced visible. With 2 or more rows the superclass result stands.
        super.updateEmptyOrOneView();
        if (mEmptyOrOneLayout != null && adapter != null && adapter.getCount() == 1) {
            mEmptyOrOneLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void dressStatefullView(final View favoritesView, final Context context) {
        // Retrieve empty state presenter
        statefullView = (StatefulView) favoritesView.findViewById(R.id.stateful_view);
        // Image and subtitle (text id 100515) for the stateful view that onLoadFinished shows when
        // the cursor has no rows.
        statefullView.setEmptyImageResource("rightmenu_favoriteszone_nofavorites");
        statefullView.setEmptySubtitle(GOTextManager.from(context)
                .getString(100515));

    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle arg1) {
        // Returns null while detached, because the query needs a context both for the favourite
        // manager and for the loader.
        if (getActivity() != null) {

            // A UNION ALL of three branches. The first gives every scheduled show of a favourite
            // event or artist (IsSchedule 1), joined to Venues for the subtitle; a show with no
            // end time gets the date 75 minutes after its start, so one starting at 23:30 ends the
            // next day. The second gives favourite artists with no Shows row, and the third
            // favourite events with no Shows row, using a left join filtered on a null show id.
            // TimeEnd is NULL in all three branches.
            final String query = String
                    .format(Locale.US,
                            "SELECT "
                                    +
                                    " IsSchedule"
                                    +
                                    ", ObjectType"
                                    +
                                    ", ObjectId"
                                    +
                                    ", ShowDateStart "
                                    +
                                    ", DateStart "
                                    +
                                    ", TimeStart "
                                    +
                                    ", DateEnd "
                                    +
                                    ", TimeEnd "
                                    +
                                    ", Title "
                                    +
                                    ", Subtitle "
                                    +
                                    ", PhotoSuffix "
                                    +
                                    ", Tags "
                                    +
                                    ", TagType "
                                    +

                                    "FROM ( "
                                    +

                                    "SELECT "
                                    +
                                    "1 AS IsSchedule"
                                    +
                                    ", ShowsExtended.object_type AS ObjectType"
                                    +
                                    ", ShowsExtended.object_id AS ObjectId"
                                    +
                                    ", ShowsExtended.ref_date AS ShowDateStart "
                                    +
                                    ", ShowsExtended.date_start AS DateStart "
                                    +
                                    ", ShowsExtended.time_start AS TimeStart "
                                    +
                                    ", CASE "
                                    +
                                    "WHEN ShowsExtended.time_end IS NULL "
                                    +
                                    "THEN DATE(DATETIME(ShowsExtended.date_start, ShowsExtended.time_start, '+75 minutes')) "
                                    +
                                    "ELSE ShowsExtended.date_end "
                                    +
                                    "END AS DateEnd "
                                    +
                                    ", NULL AS TimeEnd "
                                    +
                                    ", ShowsExtended.object_title AS Title "
                                    +
                                    ", Venues.title AS Subtitle "
                                    +
                                    ", ShowsExtended.object_photo_suffix AS PhotoSuffix "
                                    +
                                    ", ShowsExtended.tags AS Tags "
                                    +
                                    ", 1 AS TagType "
                                    +

                                    "FROM    ShowsExtended, "
                                    +
                                    "Venues "
                                    +
                                    "WHERE ( ( ShowsExtended.object_type = %1$d AND ShowsExtended.object_id IN (%3$s) ) OR ( ShowsExtended.object_type = %2$d AND ShowsExtended.object_id IN (%4$s) ) ) "
                                    +
                                    "AND ShowsExtended.venue_id = Venues._id "
                                    +

                                    "UNION ALL "
                                    +

                                    "SELECT "
                                    +
                                    "0 AS IsSchedule"
                                    +
                                    ", %2$d AS ObjectType"
                                    +
                                    ", Artists._id AS ObjectId"
                                    +
                                    ", NULL AS ShowDateStart "
                                    +
                                    ", NULL AS DateStart "
                                    +
                                    ", NULL AS TimeStart "
                                    +
                                    ", NULL AS DateEnd "
                                    +
                                    ", NULL AS TimeEnd "
                                    +
                                    ", Artists.title AS Title "
                                    +
                                    ", Artists.subtitle AS Subtitle "
                                    +
                                    ", Artists.photo_suffix AS PhotoSuffix "
                                    +
                                    ", Artists.tags AS Tags "
                                    +
                                    ", 2 AS TagType "
                                    +

                                    "FROM    Artists "
                                    +
                                    "LEFT OUTER JOIN Shows AS ArtistShow "
                                    +
                                    "ON ArtistShow.object_type = %2$d "
                                    +
                                    "AND ArtistShow.object_id = Artists._id "
                                    +
                                    "WHERE   Artists._id IN (%4$s) "
                                    +
                                    "AND ArtistShow._id IS NULL "
                                    +

                                    "UNION ALL "
                                    +

                                    "SELECT "
                                    +
                                    "0 AS IsSchedule"
                                    +
                                    ", %1$d AS ObjectType"
                                    +
                                    ", Events._id AS ObjectId"
                                    +
                                    ", NULL AS ShowDateStart "
                                    +
                                    ", NULL AS DateStart "
                                    +
                                    ", NULL AS TimeStart "
                                    +
                                    ", NULL AS DateEnd "
                                    +
                                    ", NULL AS TimeEnd "
                                    +
                                    ", Events.title AS Title "
                                    +
                                    ", Events.subtitle AS Subtitle "
                                    +
                                    ", Events.photo_suffix AS PhotoSuffix "
                                    +
                                    ", Events.tags AS Tags "
                                    +
                                    ", 0 AS TagType "
                                    +

                                    "FROM    Events "
                                    +
                                    "LEFT OUTER JOIN Shows AS EventShow "
                                    +
                                    "ON EventShow.object_type = %1$d "
                                    +
                                    "AND EventShow.object_id = Events._id "
                                    +
                                    "WHERE   Events._id IN (%3$s) "
                                    +
                                    "AND EventShow._id IS NULL " +
                                    ") " +
                                    " ORDER BY IsSchedule DESC, ShowDateStart ASC, " +
                                    "CASE WHEN DateStart IS NULL THEN ShowDateStart ELSE DateStart END ASC, " +
                                    "TimeStart ASC, " +
                                    "Title ASC, " +
                                    "Subtitle ASC",
                            GOUtils.BaseType.EVENT,
                            GOUtils.BaseType.ARTIST,
                            TextUtils.join(", ", GOFavoriteManager.from(getContext()).getEvents()),
                            TextUtils.join(", ", GOFavoriteManager.from(getContext()).getArtists()));
            // Placeholders: %1$d is the event type, %2$d the artist type, %3$s and %4$s the
            // comma-joined favourite ids. Locale.US keeps the digits ASCII. With no favourites, IN
            // () matches nothing in SQLite and the cursor is empty. In the ORDER BY, scheduled
            // rows come first; within the unscheduled rows, whose dates are null, the order falls
            // to title and subtitle.
            return new GOSQLiteCursorLoader(getContext(), query, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> arg0, final Cursor cursor) {
        // Given the DateStart and TimeStart columns and the current time, the finder picks the row
        // to scroll to after the list is filled.
        TimeSmartIndexFinder indexFinder = new TimeSmartIndexFinder(cursor, "DateStart", "TimeStart", new Date());
        //if no view -> pass
        if ((getView() == null) || ((cursor != null) && cursor.isClosed())) {
            // Skips results arriving after the view is gone, and cursors already closed, since
            // neither can be bound.
            return;
        }

        // The adapter is created once, from the first cursor delivered (a null one, from a failed
        // query, leaves it for the next load to create). Later loads only swap the
        // cursor, so the cached column indexes must match every cursor. They do, because the query
        // text never changes.
        if (adapter == null && cursor != null) {
            adapter = new FavoritesCursorAdapter(getActivity(), cursor, "ObjectId");
            listView.setAdapter(adapter);
        } else if (adapter != null) {
            adapter.changeCursor(cursor);
        }

        // Sent on every finished load, including empty and failed ones. With no adapter the count
        // is 0.
        Intent intent = new Intent(BROADCAST_FAV_COUNT);
        intent.putExtra(BROADCAST_FAV_COUNT_KEY, adapter != null ? adapter.getCount() : 0);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        // Looked up from the current view root on each load rather than taken from the field set
        // in dressStatefullView.
        final StatefulView statefullView = (StatefulView) getView().findViewById(R.id.stateful_view);

        if (cursor != null) {
            // moveToFirst fails only when the cursor has zero rows, which for this query means no
            // favourite matched.
            if (!cursor.moveToFirst()) {
                // List is empty
                statefullView.setState(667);
                statefullView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                statefullView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // Item clicks are enabled only once the list has rows.
                listView.setOnItemClickListener(GOFavoritesFragment.this);
            }

            if (indexFinder != null){
                    int foundPosition = indexFinder.getPreferredPosition();
                if (foundPosition != -2 && foundPosition != -1) {
                    // Both negative finder results are skipped. Otherwise the header count is
                    // added, because setSelection counts header rows: a found row 3 under one
                    // header selects list position 4.
                    listView.setSelection(foundPosition + listView.getHeaderViewsCount());
                } }

        } else {
            if (getActivity() != null) {
                // A null cursor means the query failed. It is reported to metrics only while
                // attached, since the manager needs the activity.
                GOMetricsManager.from(getActivity()).sendException(
                        "Request failed in " + this.toString(), false);
            }

            statefullView.setState(668);
            statefullView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        // Runs last, after the adapter holds the new cursor, because the one-favourite check reads
        // adapter.getCount().
        updateEmptyOrOneView();

    }

    @Override
    public void onLoaderReset(final Loader<Cursor> arg0) {
        //do nothing
    }

    @Override
    protected void specificRefresh() {
        if (getActivity() != null) {
            // restartLoader discards the current loader and calls onCreateLoader again, so the
            // favourite ids are re-read into fresh query text. Reusing the existing loader would
            // keep the old id list.
            getActivity().getLoaderManager().restartLoader(loaderId, null, this);
        }
    }

    /**
     * Caches the two column positions once. This holds for every later swapped cursor because the
     * query text and its column order never change.
     */
    private class FavoritesCursorAdapter extends GOSimpleCursorAdapter {
        private final int showDateStartColumn;
        private final int timeStartColumn;

        public FavoritesCursorAdapter(final Context context, final Cursor c, final String imageColumnId) {
            super(context, c, imageColumnId, GOListViewCell.CellSize.Small);
            // getColumnIndexOrThrow throws IllegalArgumentException if the query's aliases lose
            // these columns.
            showDateStartColumn = c.getColumnIndexOrThrow("ShowDateStart");
            timeStartColumn = c.getColumnIndexOrThrow("TimeStart");
        }

        @Override
        protected GOListViewCell instanciateView(final Context context) {

            // Each cell gets one right accessory view, added as child 0 of the accessory layout,
            // and getView reads it back at index 0.
            final GOListViewCell cell = new GOListViewCellAccessorized(context);

            final GORightAccessoryView rightView = new GORightAccessoryView(context);

            //right view
            ((GOListViewCellAccessorized) cell).getRightAccessoryLayout().addView(rightView);

            ((FrameLayout.LayoutParams) rightView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
            ((FrameLayout.LayoutParams) rightView.getLayoutParams()).height = FrameLayout.LayoutParams.WRAP_CONTENT;

            return cell;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Binds the base cell first, then fills the accessory from the shared cursor. This
            // relies on that cursor being on this position's row after super.getView.
            final GOListViewCellAccessorized cell = (GOListViewCellAccessorized) super.getView(position,
                    convertView, parent);

            //right accessory
            bindAccessoryView(GOFavoritesFragment.this.getContext(), getCursor(),
                    cell.getRightAccessoryLayout().getChildAt(0));

            return cell;		}

        /**
         * Bind the given cursor to the given accessory view
         *
         * @param context
         * @param cursor
         * @param accessoryView
         */
        protected void bindAccessoryView(final Context context, final Cursor cursor, final View accessoryView) {
            final GORightAccessoryView rightView = (GORightAccessoryView) accessoryView;

            //start time and date
            final Date timeStart = GCSQLiteUtils.timeFromSQLiteDate(cursor.getString(timeStartColumn));

            // Example: unscheduled favourites have null ShowDateStart and TimeStart, so both dates
            // are null and both accessory lines show empty strings.
            final Date dateStart = GCSQLiteUtils.dateFromSQLiteDate(cursor.getString(showDateStartColumn));

            rightView.setLine1(dateStart != null ? GCDateUtils.formatDate(context,
                    GCDateUtils.DateFormat.dMMM, dateStart) : "");
            rightView.setLine2(timeStart != null ? GCDateUtils.formatDate(context,
                    GCDateUtils.DateFormat.HHmm, timeStart) : "");

        }

        @Override
        protected String getImageColumnId() {
            // Matches the image column passed to the constructor in onLoadFinished.
            return "ObjectId";
        }

    }

    @Override
    public void onFavoriteChanged(final boolean LatestAction) {
        // Removing the pending runnable before posting collapses a burst of changes into one
        // refresh on the next loop turn. The loader restart below runs immediately, and the
        // boolean argument is not used.
        handler.removeCallbacks(refreshRunnable);
        handler.post(refreshRunnable);
        //refresh list
        specificRefresh();

    }

    /**
     * Refresh the list view. Triggered on favorites change
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();

        }
    };

    @Override
    public EnhancedListView.Undoable onDismiss(final EnhancedListView listView, final int position) {
        // getItem returns the adapter's cursor, moved to the swiped position. A position of -1 or
        // count means no row was reached, so nothing is removed.
        Cursor dismissCursor = (Cursor)adapter.getItem(position);
        // only remove the favorite when the cursor points to an actual row
        if (dismissCursor.getPosition() != -1 && dismissCursor.getPosition() != dismissCursor.getCount()) {
            // Type, id and title are read before the row is hidden and the favourite removed,
            // while the cursor still points at it.
            final int objectType = GCCursor.getInt(dismissCursor, "ObjectType");
            final int objectId = GCCursor.getInt(dismissCursor, "ObjectId");
            final String objectTitle = GCCursor.getString(dismissCursor, "Title");

            // Hides the swiped row at once, so it disappears before the reload delivers a cursor
            // without it.
            adapter.ignorePositionInAdapter(position);
            adapter.notifyDataSetChanged();

            final GOFavoriteManager.Editor favoriteEditor = GOFavoriteManager.from(getContext()).edit();
            favoriteEditor.removeBaseObject(objectTitle, objectType, objectId);
            favoriteEditor.commit();

            refresh();
        }
        // Returning null offers no undo for the removal.
        return null;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // getItemAtPosition goes through the list's header and footer wrapper. The share footer
        // was added without data, so it yields null and opens nothing.
        final Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        if (cursor != null) {
            final int objectType = GCCursor.getInt(cursor, "ObjectType");
            final int objectId = GCCursor.getInt(cursor, "ObjectId");

            final Bundle bundle = new Bundle();
            bundle.putInt(GODetailsIntent.EXTRA_GOEVENT_ID, objectId);
            bundle.putInt(GODetailsIntent.EXTRA_GOEVENT_TYPE, objectType);

            // The detail screen class is chosen from the row's object type. The id and type travel
            // in the bundle.
            startActivity(FeatureHelper.createModalFragmentActivity(getActivity(),
                    DetailViewConfiguration.getDetailClassForType(objectType), bundle));
        }

    }

    /**
     * Facebook user listener
     */
    @Override
    public void onUserConnected(final Context context, final Bundle parameters) {
        // Connection state changes may alter what the empty-or-one zone shows, so it is recomputed
        // without reloading the list.
        updateEmptyOrOneView();

    }

    @Override
    public void onUserDisconnected(final Context context) {
        updateEmptyOrOneView();

    }

    @Override
    public void onUserNotConnected(final Context context) {
        updateEmptyOrOneView();
    }

    public GOIntentChooser getSharingProvider() {
        final GOTextManager textManager = GOTextManager.from(getContext());
        // Text id 1 supplies the app name placed into the subject template 51541.
        final String appName = textManager.getString(1);

        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                textManager.getUSString(51541, appName));
        // The multi-line text is null when the adapter has no cursor or no rows, so the extra is
        // then null.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, buildShareText(false));

        // Uses the application context, and passes the metrics view name so the chooser can report
        // under this screen's name.
        return new GOIntentChooser(getActivity().getApplicationContext(), sharingIntent,
                "share_favorites", getMetricsViewName());
    }

    /**
     * Walks the adapter's own cursor and groups rows under date headers, where a header change is
     * any row whose formatted date differs from the previous one. Multi-line example with rows A
     * and B on date D1 and row C on D2: "\nD1\n\n• A\n• B\n\nD2\n\n• C". Single-line gives "D1 - A
     * • B | D2 - C". Unscheduled rows have no date and all gather under one trailing "--" header,
     * since the query sorts them last.
     */
    private String buildShareText(boolean single_line) {
        String shareText = null;
        if (adapter != null && adapter.getCursor() != null && !adapter.getCursor().isClosed() && adapter.getCursor().moveToFirst()){
            final Cursor cursor = adapter.getCursor();
            final StringBuilder sb = new StringBuilder();
            final StringBuilder tempSB = new StringBuilder();
            final CursorFormatter showFormatter = adapter.getTitleFormatter();
            String latestDate = null, newDate = null;

            int perDateCount = 0;
            // moveToFirst in the guard only tests for rows. Rewinding to -1 makes the moveToNext
            // loop start at row 0. The loop moves the same cursor the list is bound to.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {

                String dateStartStr = GCCursor.getString(cursor, "ShowDateStart");
                String timeStartStr = GCCursor.getString(cursor, "TimeStart");
                String timeEndStr = GCCursor.getString(cursor, "TimeEnd");

                if (!TextUtils.isEmpty(dateStartStr)) {
                    newDate = GCDateUtils.formatDate(getContext(), GCDateUtils.DateFormat.EEEdMMM,
                            GCSQLiteUtils.dateFromSQLiteDate(dateStartStr));
                } else {
                    newDate = "--";
                }

                // True whenever the new date differs from the previous one. The second clause also
                // covers the first row, where latestDate is still null.
                if ((latestDate != null && !latestDate.equals(newDate)) || (newDate != null && !newDate.equals(latestDate)) ) {
                    if (single_line) {
                        if (sb.length() > 0) {
                            sb.append(" | ");
                        }
                    } else {
                        if (sb.length() > 0) {
                            sb.append("\n");
                        }
                    }
                    if (!TextUtils.isEmpty(newDate)) {
                        if (single_line) {
                            sb.append(newDate);
                            sb.append(" - ");
                        } else {
                            sb.append("\n");
                            sb.append(newDate);
                            sb.append("\n");
                        }
                    }
                    perDateCount = 0;
                }

                if (single_line) {
                    if (perDateCount > 0) {
                        sb.append(" \u2022 ");
                    }
                } else{
                    sb.append("\n\u2022 ");
                }
                // The adapter's title formatter writes the row's text into tempSB, which is
                // cleared at the end of each pass for reuse.
                showFormatter.set(getContext(), tempSB, cursor);
                if (tempSB.length() > 0) {
                    sb.append(tempSB.toString());
                }

                // A time range is added only for rows with both a date and a start time, meaning
                // scheduled shows. The end time comes from TimeEnd, which this query always
                // returns as NULL.
                if (!TextUtils.isEmpty(timeStartStr) && !TextUtils.isEmpty(dateStartStr)) {
                    sb.append(" (");
                    sb.append(GCDateUtils.formatWith(
                            getContext(),
                            GCSQLiteUtils.dateFromSQLiteDate(dateStartStr),
                            GCSQLiteUtils.timeFromSQLiteDate(timeStartStr),
                            GCSQLiteUtils.dateFromSQLiteDate(dateStartStr),
                            GCSQLiteUtils.timeFromSQLiteDate(timeEndStr),
                            GCSQLiteUtils.dateFromSQLiteDate(dateStartStr)
                    ));
                    sb.append(")");
                }
                tempSB.setLength(0);
                perDateCount ++;
                latestDate = newDate;

            }

            final GOTextManager textManager = GOTextManager.from(getContext());
            String applicationURL = GOAppInfo.getApplicationUrl(getContext());
            String appName = textManager.getString(1);

            // Template 51605 wraps the single-line list. Template 51607 takes the app name, the
            // list builder and the app URL for the multi-line form.
            if (single_line) {
                shareText = textManager.getUSString(
                        51605,
                        sb.toString());
            }
            else{
                shareText = textManager.getUSString(
                        51607,
                        appName,
                        sb,
                        applicationURL);
            }

        }
        // Null when there is no adapter, no open cursor, or no rows.
        return shareText;
    }

    /**
     * Protected so a subclass can report its share metrics under another view name.
     */
    protected String getMetricsViewName() {
        return "/right-menu/favorites";
    }
}
