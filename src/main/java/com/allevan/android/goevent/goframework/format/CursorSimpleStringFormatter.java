/*
 * Formats a row as the plain string of one named column, looked up by name on every call.
 */
package com.allevan.android.goevent.goframework.format;

import android.content.Context;
import android.database.Cursor;

/** The value of one column; a missing column or a NULL gives an empty text. */
public class CursorSimpleStringFormatter implements CursorFormatter {

   private final String columnName;

   public CursorSimpleStringFormatter(String columnName) {
      this.columnName = columnName;
   }

   @Override
   public CharSequence set(Context context, StringBuilder reusable, Cursor cursor) {
      // Cleared first so the previous row's text never leaks into this one.
      reusable.setLength(0);
      final int index = cursor.getColumnIndex(columnName);
      if (index != -1 && !cursor.isNull(index)) {
         reusable.append(cursor.getString(index));
      }
      return reusable;
   }
}
