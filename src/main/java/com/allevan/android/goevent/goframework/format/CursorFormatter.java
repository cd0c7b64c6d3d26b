/*
 * Lets list code turn a cursor's current row into display text while reusing one StringBuilder.
 */
package com.allevan.android.goevent.goframework.format;

import android.content.Context;
import android.database.Cursor;

/** Writes the text of the cursor's current row into reusable (cleared first) and returns it. */
public interface CursorFormatter {
   CharSequence set(Context context, StringBuilder reusable, Cursor cursor);
}
