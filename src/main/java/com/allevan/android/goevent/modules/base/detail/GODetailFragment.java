/*
 * Builds the whole screen once in onCreateView. loadItems reads the object's row and its shows
 * into a list of greendroid items, and ItemAdapter shows that same list, one item view per row.
 * Only the favourite button changes later: its position is kept, and onFavoriteChanged, registered
 * from onStart until onStop, swaps in a new button and notifies the adapter. An unknown type or a
 * missing row shows the stateful error view instead of the list. getLocateIntent is also used by
 * VenueScheduleListFragment.
 */
package com.allevan.android.goevent.modules.base.detail;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.allevan.android.goevent.derivation.Config_Android;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.gcframework.util.GCSoundUtils;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.GODetailsIntent;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.manager.map.model.Map;
import com.allevan.android.goevent.goframework.share.GOIntentChooser;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOAppInfo;
import com.allevan.android.goevent.goframework.util.GOIntentHelper;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.detail.item.GOButtonItem;
import com.allevan.android.goevent.goframework.widget.detail.item.GODescriptionItem;
import com.allevan.android.goevent.goframework.widget.detail.item.GODetailHeaderItem;
import com.allevan.android.goevent.goframework.widget.detail.item.GOPaddingItem;
import com.allevan.android.goevent.goframework.widget.detail.item.GOPhotoCreditItem;
import com.allevan.android.goevent.goframework.widget.detail.item.GOSeparatorItem;
import com.allevan.android.goevent.goframework.widget.detail.item.GOShowItem;
import com.allevan.android.goevent.goframework.widget.detail.item.GOTagItem;
import com.allevan.android.goevent.goframework.widget.detail.item.GOTitleItem;
import com.allevan.android.goevent.modules.base.schedule.venue.VenueScheduleListFragment;
import com.allevan.android.goevent.modules.googlemap.GOMarker;
import com.allevan.android.goevent.modules.googlemap.GoogleMapFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import pt.optimus.optimusalive2011.R;

/**
 * The detail screen of an event (0), an artist (2) or a venue (4), from the args GOEVENT_TYPE and
 * GOEVENT_ID: header, texts, tags, shows, then the buttons (favourite, locate on map, schedule,
 * links, share).
 */
public class GODetailFragment extends GOFragment implements GOFavoriteManager.FavoriteListener {

   /**
    * When true in this fragment's args, no venue locate button is built and shows get no locate
    * intent. This fragment also sets it for the venue schedule it opens.
    */
   public static final String EXTRA_HIDE_LOCATE_ON_MAP = "com.allevan.android.goevent.extra.HIDE_LOCATE_ON_MAP";
   /** A venue's columns as getLocateIntent reads them. */
   public static final String VENUE_COLUMNS = "Venues._id AS VenueId, Venues.title AS VenueTitle, Venues.subtitle AS VenueSubtitle, "
         + "Venues.photo_suffix AS VenuePhotoSuffix, Venues.gps_latitude AS VenueLatitude, Venues.gps_longitude AS VenueLongitude";

   /**
    * -1 when the argument is missing; such a type matches no table and leads to the error state.
    */
   private int type;
   private int id;
   private String title;
   private boolean hideLocate;
   /**
    * This is the same list instance ItemAdapter reads, so replacing an element here and notifying
    * the adapter is enough to redraw a row.
    */
   private final List<Item> items = new ArrayList<>();
   /**
    * Position of the favourite button in items, or -1 when there is none. It is set only during a
    * load that succeeds, so adapter is non-null whenever this is not -1.
    */
   private int favoriteIndex = -1;
   private BaseAdapter adapter;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      type = getArguments().getInt(GODetailsIntent.EXTRA_GOEVENT_TYPE, -1);
      id = getArguments().getInt(GODetailsIntent.EXTRA_GOEVENT_ID, -1);
      hideLocate = getArguments().getBoolean(EXTRA_HIDE_LOCATE_ON_MAP, false);
      final View view = inflate(inflater, R.layout.go_detail_list, container);
      final ListView list = view.findViewById(android.R.id.list);
      GOColorManager.from(getContext()).removeDefaultListSeparatorColor(list);
      // onCreateView can run again for the same fragment when its view is rebuilt. Without
      // clearing, the rows would be appended twice and the old index kept.
      items.clear();
      favoriteIndex = -1;
      if (loadItems()) {
         list.setAdapter(adapter = new ItemAdapter(items));
      } else {
         list.setVisibility(View.GONE);
         final StatefulView state = view.findViewById(R.id.stateful_view);
         state.setErrorTitle(GOTextManager.from(getContext()).getString(50701));
         state.setImageResources("design_general_empty");
         state.setState(668);
      }
      return view;
   }

   @Override
   public void onStart() {
      super.onStart();
      GOFavoriteManager.from(getContext()).addFavoriteListener(this);
      // Refreshes the button at once, since favourites may have changed while the listener was
      // unregistered.
      onFavoriteChanged(true);
   }

   @Override
   public void onStop() {
      super.onStop();
      GOFavoriteManager.from(getContext()).removeFavoriteListener(this);
   }

   @Override
   protected String getMetricsViewName() {
      return "/" + GOUtils.getNameForType(type) + "/" + id;
   }

   private boolean loadItems() {
      // Only event, artist and venue map to a table; any other type, including -1, returns false.
      final String table = type == GOUtils.BaseType.EVENT ? "Events" : type == GOUtils.BaseType.ARTIST ? "Artists"
            : type == GOUtils.BaseType.VENUE ? "Venues" : null;
      if (table == null) {
         return false;
      }
      final Context ctx = getContext();
      final GOTextManager texts = GOTextManager.from(ctx);
      final SQLiteDatabase db = GOSQLiteProvider.getInstance(ctx).getDatabase();
      // Venues also select VENUE_COLUMNS, so this same cursor can be passed to getLocateIntent.
      final Cursor c = db.rawQuery("SELECT *" + (type == GOUtils.BaseType.VENUE ? ", " + VENUE_COLUMNS : "")
            + " FROM " + table + " WHERE _id = ?", new String[] {String.valueOf(id)});
      try {
         // A missing row also ends in the error state, and the finally block still closes the
         // cursor.
         if (!c.moveToFirst()) {
            return false;
         }
         // Kept for the favourite editor and the share subject.
         title = column(c, "title");
         items.add(new GODetailHeaderItem(title, type, id, column(c, "photo_suffix")));
         final String subtitle = column(c, "subtitle"), description = column(c, "description"), credit = column(c, "photo_credit");
         if (!TextUtils.isEmpty(subtitle)) items.add(new GOTitleItem(subtitle));
         if (!TextUtils.isEmpty(description)) items.add(new GODescriptionItem(description));
         if (!TextUtils.isEmpty(credit)) items.add(new GOPhotoCreditItem(credit));
         // A missing or null tags column gives no tag rows.
         for (GOTagManager.Tag tag : tags(ctx, type, column(c, "tags"))) {
            items.add(new GOTagItem(tag.title, tag.color));
         }
         // A venue lists no shows here; its shows are reached through the schedule button.
         if (type != GOUtils.BaseType.VENUE) {
            addShows(ctx, db);
         }
         items.add(new GOPaddingItem());
         // The button exists only for events and artists in ArtistEvent favourite mode. Reading
         // the size before adding makes favoriteIndex the button's position.
         if (type != GOUtils.BaseType.VENUE && Config_Android.Features.Favorite.MODE == Constants.FavoriteMode.ArtistEvent) {
            favoriteIndex = items.size();
            items.add(favoriteButton());
         }
         if (type == GOUtils.BaseType.VENUE) {
            final Intent locate = hideLocate ? null : getLocateIntent(ctx, c);
            if (locate != null) {
               items.add(new GOButtonItem(texts.getString(100703), null, v -> startActivity(locate)));
            }
            // Compared as a string, so a missing column or any value other than "1" gives no
            // schedule button.
            if ("1".equals(column(c, "can_associate_shows"))) {
               final Bundle args = new Bundle();
               args.putInt(VenueScheduleListFragment.EXTRA_VENUE_ID, id);
               args.putBoolean(VenueScheduleListFragment.EXTRA_HAS_DATA, true);
               // The schedule gets HAS_DATA true plus the hide flag, so it loads the shows and
               // builds no locate button of its own.
               args.putBoolean(EXTRA_HIDE_LOCATE_ON_MAP, true);
               items.add(new GOButtonItem(texts.getString(100704), null,
                     v -> startFragment(this, VenueScheduleListFragment.class, args)));
            }
            // Gives up to two link buttons with the same text; each one is skipped when its column
            // is empty or missing.
            for (String link : new String[] {column(c, "link1"), column(c, "link2")}) {
               if (!TextUtils.isEmpty(link)) {
                  items.add(new GOButtonItem(texts.getString(100708), null, v -> startActivity(GOIntentHelper.getUrlIntent(ctx, link))));
               }
            }
         }
         // Share and the closing padding are always the last rows, whatever the type.
         items.add(new GOButtonItem(texts.getString(100702), "detail_button_share_android", v -> share()));
         items.add(new GOPaddingItem());
         return true;
      } finally {
         c.close();
      }
   }

   private void addShows(Context ctx, SQLiteDatabase db) {
      // The LEFT JOIN keeps shows without a venue; their null VenueId makes getLocateIntent return
      // null. Rows are sorted by day, start date and start time, which is also the order share
      // lists them in.
      final Cursor c = db.rawQuery("SELECT ShowsExtended._id AS ShowId, ShowsExtended.ref_date AS RefDate, ShowsExtended.date_start AS DateStart, "
            + "ShowsExtended.time_start AS TimeStart, ShowsExtended.time_end AS TimeEnd, ShowsExtended.tags AS ShowTags, " + VENUE_COLUMNS
            + " FROM ShowsExtended LEFT JOIN Venues ON Venues._id = ShowsExtended.venue_id"
            + " WHERE ShowsExtended.object_type = ? AND ShowsExtended.object_id = ?"
            + " ORDER BY ShowsExtended.ref_date, ShowsExtended.date_start, ShowsExtended.time_start",
            new String[] {String.valueOf(type), String.valueOf(id)});
      try {
         // The separator and heading appear only when there is at least one show.
         if (c.getCount() > 0) {
            items.add(new GOSeparatorItem());
            items.add(new GOTitleItem(GOTextManager.from(ctx).getString(100705)));
         }
         while (c.moveToNext()) {
            final GOShowItem show = new GOShowItem();
            final Date day = GCCursor.getDate(c, "RefDate");
            show.showId = GCCursor.getInt(c, "ShowId");
            // Null when the show has no RefDate.
            show.title = day == null ? null : GCDateUtils.formatDate(ctx, GCDateUtils.DateFormat.EEEdMMM, day);
            show.startDate = GCCursor.getDate(c, "DateStart");
            show.startTime = GCCursor.getTime(c, "TimeStart");
            show.endTime = GCCursor.getTime(c, "TimeEnd");
            show.venueTitle = GCCursor.getString(c, "VenueTitle");
            // Show tags are looked up under the SHOW base type, not under the object's own type.
            show.tags = tags(ctx, GOUtils.BaseType.SHOW, GCCursor.getString(c, "ShowTags")).toArray(new GOTagManager.Tag[0]);
            show.locateIntent = hideLocate ? null : getLocateIntent(ctx, c);
            items.add(show);
         }
      } finally {
         c.close();
      }
   }

   private boolean isFavorite() {
      final GOFavoriteManager favorites = GOFavoriteManager.from(getContext());
      // Anything other than an event is checked against the artist set. Ids are stored as strings,
      // so id 15 is looked up as "15".
      final Set<String> ids = type == GOUtils.BaseType.EVENT ? favorites.getEvents() : favorites.getArtists();
      return ids.contains(String.valueOf(id));
   }

   private GOButtonItem favoriteButton() {
      final boolean favorite = isFavorite();
      return new GOButtonItem(GOTextManager.from(getContext()).getString(favorite ? 100701 : 100700),
            favorite ? "detail_button_favorite_on_android" : "detail_button_favorite_android", v -> toggleFavorite());
   }

   private void toggleFavorite() {
      // The state is read again at click time, so the toggle follows the manager even if the
      // button is stale. The button itself is rebuilt only in onFavoriteChanged.
      final boolean favorite = isFavorite();
      final GOFavoriteManager.Editor editor = GOFavoriteManager.from(getContext()).edit();
      if (favorite) {
         editor.removeBaseObject(title, type, id);
      } else {
         editor.addBaseObject(title, type, id);
      }
      editor.commit();
      GCSoundUtils.playSound(getContext(), favorite ? GCSoundUtils.SoundEffect.FavoritesOut : GCSoundUtils.SoundEffect.FavoritesIn);
   }

   @Override
   public void onFavoriteChanged(boolean latestAction) {
      if (favoriteIndex != -1) {
         // The new item has the same class and position as the old one, so the adapter's view
         // types stay valid.
         items.set(favoriteIndex, favoriteButton());
         adapter.notifyDataSetChanged();
      }
   }

   private void share() {
      final Context ctx = getContext();
      final GOTextManager texts = GOTextManager.from(ctx);
      final String subject = texts.getUSString(100707, title, texts.getString(1));
      final StringBuilder text = new StringBuilder(subject);
      // Adds one bullet per show in list order, as "• day, hours, venue". The hours appear only
      // with a start time, and the venue only when it is known.
      for (Item item : items) {
         if (item instanceof GOShowItem) {
            final GOShowItem show = (GOShowItem) item;
            text.append("\n\u2022 ").append(show.title);
            if (show.startTime != null) {
               text.append(", ").append(GCDateUtils.formatWith(ctx, show.startDate, show.startTime, null, show.endTime, show.startDate));
            }
            if (show.venueTitle != null) {
               text.append(", ").append(show.venueTitle);
            }
         }
      }
      // A blank line and then the app's URL close the text.
      text.append("\n\n").append(GOAppInfo.getApplicationUrl(ctx));
      final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text.toString());
      // The chooser is keyed by "share_" plus the type's name and reports under the same view name
      // as the screen.
      new GOIntentChooser(ctx, send, "share_" + GOUtils.getNameForType(type), getMetricsViewName())
            .createDialog(getActivity()).show();
   }

   /**
    * The map screen focused on the venue of the cursor's row (VENUE_COLUMNS): on the first map
    * placing it, else alone at its own coordinates; null without either.
    */
   public static Intent getLocateIntent(Context context, Cursor c) {
      // The cursor must expose VenueId, VenueLatitude and VenueLongitude, as VENUE_COLUMNS does,
      // or getColumnIndexOrThrow throws. A null VenueId, as for a show without a venue, gives
      // null.
      final int idColumn = c.getColumnIndexOrThrow("VenueId");
      if (c.isNull(idColumn)) {
         return null;
      }
      final int venueId = c.getInt(idColumn);
      final Map map = GOMapManager.from(context).getMapForVenueId(venueId);
      final int lat = c.getColumnIndexOrThrow("VenueLatitude"), lng = c.getColumnIndexOrThrow("VenueLongitude");
      // Either a map that places the venue or both coordinates is required; when there is a map,
      // missing coordinates don't matter.
      if (map == null && (c.isNull(lat) || c.isNull(lng))) {
         return null;
      }
      // The map id, or "-1" when there is no map, chooses the fragment. A null fragment class
      // means no map screen can be shown.
      final FeatureHelper.FragmentIntent intent = FeatureHelper.getIntentForMapParameters(context, String.valueOf(map != null ? map.getId() : -1));
      if (intent.getFragmentClass() == null) {
         return null;
      }
      // On a map, the venue is passed only by id and gets focus. Otherwise its coordinates, title,
      // subtitle and photo suffix all come from the cursor.
      if (map != null) {
         intent.args.putSerializable(GoogleMapFragment.ARGS_VENUE_INFOS, new GOMarker.VenueInfos(venueId));
         intent.args.putInt(GoogleMapFragment.ARGS_FOCUSED_VENUE_ID, venueId);
      } else {
         intent.args.putSerializable(GoogleMapFragment.ARGS_VENUE_INFOS, new GOMarker.VenueInfos(c.getDouble(lat), c.getDouble(lng), venueId,
               GCCursor.getString(c, "VenueTitle"), GCCursor.getString(c, "VenueSubtitle"), GCCursor.getString(c, "VenuePhotoSuffix")));
      }
      return FeatureHelper.createModalFragmentActivity(context, intent.getFragmentClass(), intent.args);
   }

   /** A column the schedule database may lack (it comes with content updates); null then. */
   private static String column(Cursor c, String name) {
      // getColumnIndex returns -1 for an absent column, where getColumnIndexOrThrow would throw.
      final int index = c.getColumnIndex(name);
      return index == -1 ? null : c.getString(index);
   }

   /** The tags of a comma-separated id list, those the database holds. */
   private static List<GOTagManager.Tag> tags(Context ctx, int baseType, String ids) {
      final List<GOTagManager.Tag> tags = new ArrayList<>();
      // A null list becomes empty. Entries are trimmed, and empty or non-digit entries are
      // skipped; the empty check is needed because isDigitsOnly accepts "". For "3, x,,7" only 3
      // and 7 are looked up, and ids the tag manager doesn't know are dropped.
      for (String tagId : TextUtils.split(ids == null ? "" : ids, ",")) {
         final GOTagManager.Tag tag = TextUtils.isDigitsOnly(tagId.trim()) && !tagId.trim().isEmpty()
               ? GOTagManager.from(ctx).getTag(baseType, Integer.parseInt(tagId.trim())) : null;
         if (tag != null) tags.add(tag);
      }
      return tags;
   }

   /** The rows, each through its own item view; the views handle their clicks. */
   private static class ItemAdapter extends BaseAdapter {
      private final List<Item> items;
      /**
       * Item classes in order of first appearance, fixed at construction. A header, then a title,
       * then a button give view types 0, 1 and 2.
       */
      private final List<Class<?>> viewTypes = new ArrayList<>();

      ItemAdapter(List<Item> items) {
         this.items = items;
         for (Item item : items) {
            if (!viewTypes.contains(item.getClass())) viewTypes.add(item.getClass());
         }
      }

      @Override
      public int getCount() {
         return items.size();
      }

      @Override
      public Object getItem(int position) {
         return items.get(position);
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      @Override
      public int getViewTypeCount() {
         return viewTypes.size();
      }

      @Override
      public int getItemViewType(int position) {
         return viewTypes.indexOf(items.get(position).getClass());
      }

      @Override
      public boolean isEnabled(int position) {
         // No row is clickable through the list; button items handle their own clicks in their
         // item views.
         return false;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         final Item item = items.get(position);
         // ListView hands back only a convertView of the same view type, meaning the same item
         // class, so the recycled view fits this item.
         final ItemView view = convertView != null ? (ItemView) convertView : item.newView(parent.getContext(), parent);
         view.prepareItemView();
         view.setObject(item);
         return (View) view;
      }
   }
}
