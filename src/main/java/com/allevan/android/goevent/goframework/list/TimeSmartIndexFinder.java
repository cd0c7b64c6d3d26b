/*
 * Picks the list position to scroll to by scanning the cursor forward from its first row and
 * returning the first row that has not yet started.
 */
package com.allevan.android.goevent.goframework.list;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Finds the first row of a date/time-sorted cursor that starts at or after a moment. Dates are
 * SQLite "yyyy-MM-dd" and times "HH:mm", so they compare as text.
 */
public class TimeSmartIndexFinder {

   private final Cursor cursor;
   private final String dateColumn;
   private final String timeColumn;
   private final String now;

   public TimeSmartIndexFinder(Cursor cursor, String dateColumn, String timeColumn, Date now) {
      this.cursor = cursor;
      this.dateColumn = dateColumn;
      this.timeColumn = timeColumn;
      // Formatted once into the same shape as date + " " + time, so plain string comparison orders
      // them correctly.
      this.now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(now);
   }

   /** The row position; -1 without rows, -2 when no dated row is still to come. */
   public int getPreferredPosition() {
      if (cursor == null || cursor.isClosed() || cursor.getCount() == 0) return -1;
      final int date = cursor.getColumnIndex(dateColumn);
      final int time = cursor.getColumnIndex(timeColumn);
      if (date == -1) return -2;
      // Moves the cursor, so a caller relying on its position must set it again.
      cursor.moveToPosition(-1);
      while (cursor.moveToNext()) {
         final String day = cursor.getString(date);
         // Rows without a date are skipped.
         if (day == null) continue;
         // A row without a time counts from 00:00, so with now at 09:30 the same day a row at
         // 00:00 is skipped and a row at 10:00 is returned.
         final String start = day + " " + (time == -1 || cursor.isNull(time) ? "00:00" : cursor.getString(time));
         if (start.compareTo(now) >= 0) return cursor.getPosition();
      }
      return -2;
   }
}
