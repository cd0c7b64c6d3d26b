/*
 * Builds its query text once in the constructor; loadInBackground() then fills in the
 * ##TAG_FILTER## marker and its arguments and runs the query on a worker thread. deliverResult
 * keeps the latest cursor in the cursor field. A restart hands that cursor back at once and
 * reloads only when content has changed or no cursor is held.
 */
package com.allevan.android.goevent.goframework.sqlite;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.allevan.android.goevent.goframework.tag.AbstractScheduleTagFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs one SQL query with its arguments on the schedule database off the main thread. A failed
 * query delivers a null cursor. A cursor replaced by a newer one is closed.
 */
public class GOSQLiteCursorLoader extends AsyncTaskLoader<Cursor> {

   private static final String TAG_FILTER = "##TAG_FILTER##";

   private final String sql;
   private final String[] selectionArgs;
   private final AbstractScheduleTagFormatter tagFormatter;
   private final boolean filterByTag;
   private Cursor cursor;

   public GOSQLiteCursorLoader(Context context, String sql, String[] selectionArgs) {
      this(context, sql, null, false, selectionArgs, null);
   }

   /**
    * ##TAG_FILTER## in the SQL becomes the formatter's condition when filterByTag (else nothing),
    * its arguments going in at its place among the ?; orderBy, when given, is appended.
    */
   public GOSQLiteCursorLoader(Context context, String sql, AbstractScheduleTagFormatter tagFormatter, boolean filterByTag,
         String[] selectionArgs, String orderBy) {
      super(context);
      // ORDER BY is appended after the whole of sql, marker included, so it always ends the
      // statement.
      this.sql = orderBy != null ? sql + " ORDER BY " + orderBy : sql;
      this.selectionArgs = selectionArgs;
      this.tagFormatter = tagFormatter;
      this.filterByTag = filterByTag;
   }

   @Override
   public Cursor loadInBackground() {
      String query = sql;
      String[] args = selectionArgs;
      final int at = sql.indexOf(TAG_FILTER);
      if (at >= 0) {
         final boolean apply = filterByTag && tagFormatter != null;
         query = sql.replace(TAG_FILTER, apply ? tagFormatter.getTagFilter() : "");
         if (apply && tagFormatter.getTagFilterArgs().length > 0) {
            int before = 0;
            // Counts the ? placeholders before the marker to find where the filter's arguments
            // belong. Example: "WHERE a = ? ##TAG_FILTER## AND b = ?" with args {x, y} and filter
            // args {t} gives {x, t, y}.
            for (int i = 0; i < at; i++) if (sql.charAt(i) == '?') before++;
            final List<String> all = new ArrayList<>();
            if (args != null) all.addAll(Arrays.asList(args));
            all.addAll(before, Arrays.asList(tagFormatter.getTagFilterArgs()));
            args = all.toArray(new String[all.size()]);
         }
      }
      try {
         final Cursor result = GOSQLiteProvider.getInstance(getContext()).getDatabase().rawQuery(query, args);
         // Fills the cursor window here rather than on the main thread.
         result.getCount();
         return result;
      } catch (SQLException e) {
         Log.e("GOSQLiteCursorLoader", "Query failed", e);
         return null;
      }
   }

   @Override
   public void deliverResult(Cursor result) {
      // A result that arrives after reset is never kept and is closed at once.
      if (isReset()) {
         close(result);
         return;
      }
      final Cursor old = cursor;
      cursor = result;
      if (isStarted()) super.deliverResult(result);
      // The old cursor is closed only after the new one is delivered, so a consumer never holds a
      // closed cursor. The identity check keeps a re-delivered cursor open.
      if (old != result) close(old);
   }

   @Override
   protected void onStartLoading() {
      if (cursor != null) deliverResult(cursor);
      if (takeContentChanged() || cursor == null) forceLoad();
   }

   @Override
   protected void onStopLoading() {
      cancelLoad();
   }

   @Override
   public void onCanceled(Cursor result) {
      // A result that finishes after cancelLoad is discarded and closed here.
      close(result);
   }

   @Override
   protected void onReset() {
      super.onReset();
      onStopLoading();
      close(cursor);
      cursor = null;
   }

   private static void close(Cursor c) {
      if (c != null && !c.isClosed()) c.close();
   }
}
