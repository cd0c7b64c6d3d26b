/*
 * Chooses the ids to filter on through filterIds(): the picked tag, or the fixed filter ids when
 * none is picked. getTagFilter() writes one LIKE test per id and getTagFilterArgs() one pattern
 * per id, in the same order, so placeholders and arguments line up. getTagCurrentItem() works
 * apart from the SQL, choosing which of a row's tags to show.
 */
package com.allevan.android.goevent.goframework.tag;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.allevan.android.goevent.goframework.manager.GOTagManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tag filter over a column of comma-separated tag ids (e.g. Venues.tags = "8,9"). With filter tag
 * ids, rows keep only when they carry one of them; the picked tag narrows that to itself.
 */
public class ListTagFormatter extends AbstractScheduleTagFormatter {

   protected final int baseType;
   private final String tagsColumn;
   protected final int[] filterTagIds;
   protected final int[] excludedFromListTagIds;

   public ListTagFormatter(int baseType, String tagsColumn, int[] filterTagIds, int[] excludedFromListTagIds) {
      this.baseType = baseType;
      this.tagsColumn = tagsColumn;
      this.filterTagIds = filterTagIds;
      this.excludedFromListTagIds = excludedFromListTagIds;
   }

   protected static boolean contains(int[] ids, int id) {
      if (ids != null) {
         for (int i : ids) {
            if (i == id) return true;
         }
      }
      return false;
   }

   private List<Integer> filterIds() {
      final List<Integer> ids = new ArrayList<>();
      if (selectedTag != null) {
         ids.add(selectedTag.id);
      } else if (filterTagIds != null) {
         for (int id : filterTagIds) ids.add(id);
      }
      return ids;
   }

   @Override
   public String getTagFilter() {
      final int count = filterIds().size();
      // With no picked tag and no filter ids there is no condition, so every row passes.
      if (count == 0) return "";
      final StringBuilder sql = new StringBuilder(" AND (");
      for (int i = 0; i < count; i++) {
         // Wrapping the column in commas puts every id between commas, so the pattern for 8 cannot
         // match 18. Example: tags "18,8" becomes ",18,8," and matches "%,8,%"; two ids give " AND
         // ((...) LIKE ? OR (...) LIKE ?)".
         sql.append(i > 0 ? " OR " : "").append("(',' || ").append(tagsColumn).append(" || ',') LIKE ?");
      }
      return sql.append(")").toString();
   }

   @Override
   public String[] getTagFilterArgs() {
      final List<Integer> ids = filterIds();
      final String[] args = new String[ids.size()];
      for (int i = 0; i < args.length; i++) args[i] = "%," + ids.get(i) + ",%";
      return args;
   }

   /** The tag of the row (column "Tags") to show: the picked one when the row has it, else its first known one. */
   public GOTagManager.Tag getTagCurrentItem(Context context, Cursor cursor) {
      final int index = cursor.getColumnIndex("Tags");
      final String tags = index >= 0 ? cursor.getString(index) : null;
      if (TextUtils.isEmpty(tags)) return null;
      GOTagManager.Tag first = null;
      // Parts are trimmed before parsing. Example: tags " 9, 8" with tag 8 picked and no filter
      // ids returns tag 8 if GOTagManager knows it; with nothing picked it returns tag 9.
      for (String part : tags.split(",")) {
         final GOTagManager.Tag tag;
         try {
            tag = GOTagManager.from(context).getTag(baseType, Integer.parseInt(part.trim()));
         } catch (NumberFormatException e) {
            continue;
         }
         // Skips tags GOTagManager does not know and, when filter ids are set, tags outside them,
         // so the first known tag is also the first one allowed.
         if (tag == null || (filterTagIds != null && !contains(filterTagIds, tag.id))) continue;
         if (tag.equals(selectedTag)) return tag;
         if (first == null) first = tag;
      }
      return first;
   }
}
