/*
 * Gives static helpers that read a column of the cursor's current row by name, turning date and
 * time text into Date values through GCSQLiteUtils.
 */
package com.allevan.android.goevent.gcframework.sqlite;

import android.database.Cursor;

import java.util.Date;

/** Reads a cursor's columns by name. */
public class GCCursor {

	private GCCursor() { }

	public static int getInt(Cursor cursor, String column) {
		// getColumnIndexOrThrow throws IllegalArgumentException when the column is not in the
		// result.
		return cursor.getInt(cursor.getColumnIndexOrThrow(column));
	}

	public static String getString(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	/** A "yyyy-MM-dd" column; null when it is empty. */
	public static Date getDate(Cursor cursor, String column) {
		return GCSQLiteUtils.dateFromSQLiteDate(getString(cursor, column));
	}

	/** An "HH:mm" column; null when it is empty. */
	public static Date getTime(Cursor cursor, String column) {
		return GCSQLiteUtils.timeFromSQLiteDate(getString(cursor, column));
	}
}
