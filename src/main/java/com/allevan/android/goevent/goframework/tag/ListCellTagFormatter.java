/*
 * Implementers read the row the cursor is on and return an int colour for its tag bar.
 */
package com.allevan.android.goevent.goframework.tag;

import android.content.Context;
import android.database.Cursor;

/** Gives the colour of the tag bar of the cursor's current row. */
public interface ListCellTagFormatter {
   int getTagColorForCurrentItem(Context context, Cursor cursor);
}
