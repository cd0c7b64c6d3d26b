/*
 * Builds the venue tag list of a map on top of the Venues.tags formatter. For an advanced map with
 * venue ids, loadTags runs one query for the tags of this base type that at least one listed venue
 * carries. It keeps only the tags GOTagManager knows, that pass the filter and that are not
 * excluded. The listener is told once the constructor is done, whether or not anything was loaded.
 */
package com.allevan.android.goevent.goframework.tag;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;

/**
 * Venue tags of a map (Venues.tags). On an advanced map the list holds the tags that the map's
 * venues carry, in the Tags sort order, without the excluded ones.
 */
public class MapTagFormatter extends ListTagFormatter {

   public MapTagFormatter(Context context, OnTagFormatterListener listener, String venuesIds, Boolean isAdvanced) {
      this(context, listener, null, null, venuesIds, isAdvanced);
   }

   public MapTagFormatter(Context context, OnTagFormatterListener listener, int[] filterTagIds, int[] excludedFromListTagIds,
         String venuesIds, Boolean isAdvanced) {
      super(GOUtils.BaseType.VENUE, "Venues.tags", filterTagIds, excludedFromListTagIds);
      // Both conditions are needed; otherwise tagList stays as the parent left it.
      if (Boolean.TRUE.equals(isAdvanced) && !TextUtils.isEmpty(venuesIds)) {
         loadTags(context, venuesIds.split(","));
      }
      if (listener != null) listener.onTagFormatterInitialized(this);
   }

   private void loadTags(Context context, String[] venueIds) {
      // Slot 0 holds the base type for the first placeholder and each venue id follows it, so "5,
      // 7" gives placeholders "?,?" and arguments [type, "5", "7"] after trimming.
      final String[] args = new String[venueIds.length + 1];
      final StringBuilder in = new StringBuilder();
      args[0] = String.valueOf(baseType);
      for (int i = 0; i < venueIds.length; i++) {
         in.append(i > 0 ? ",?" : "?");
         args[i + 1] = venueIds[i].trim();
      }
      final Cursor cursor;
      try {
         // Venues.tags is wrapped in commas so only whole ids match: for tags "13,4", tag 3 builds
         // the pattern ",3," and does not match, while tag 13 does.
         cursor = GOSQLiteProvider.getInstance(context).getDatabase().rawQuery(
               "SELECT _id FROM Tags WHERE base_type = ? AND EXISTS (SELECT 1 FROM Venues WHERE Venues._id IN (" + in
                     + ") AND (',' || Venues.tags || ',') LIKE '%,' || Tags._id || ',%') ORDER BY sort_order", args);
      } catch (SQLException e) {
         // On a query error the list stays as it is, and the constructor still calls the listener.
         return;
      }
      while (cursor.moveToNext()) {
         final int id = cursor.getInt(0);
         final GOTagManager.Tag tag = GOTagManager.from(context).getTag(baseType, id);
         if (tag != null && (filterTagIds == null || contains(filterTagIds, id)) && !contains(excludedFromListTagIds, id)) {
            tagList.add(tag);
         }
      }
      cursor.close();
   }
}
