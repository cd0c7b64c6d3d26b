/*
 * Gives SQLite helpers: a query that logs a failure and returns null instead of throwing, a bulk
 * insert in one transaction, and conversions between the database's text dates and Date values.
 */
package com.allevan.android.goevent.gcframework.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GCSQLiteUtils {

	private GCSQLiteUtils() { }

	/** Runs a query that takes no arguments; null when the SQL fails, e.g. on a missing table. */
	public static Cursor rawQuery(SQLiteDatabase db, String sql) {
		try {
			return db.rawQuery(sql, null);
		} catch (SQLException e) {
			Log.e("GCSQLiteUtils", "Query failed: " + sql, e);
			return null;
		}
	}

	/** Inserts the rows in one transaction; answers how many were written. */
	public static int insertAll(SQLiteDatabase db, String table, ContentValues[] values) {
		int count = 0;
		db.beginTransaction();
		try {
			for (ContentValues v : values) {
				// insert answers -1 for a row it could not write. Such rows are skipped but the
				// others still commit: 5 rows with 1 conflict return 4 and keep 4.
				if (db.insert(table, null, v) != -1) count++;
			}
			// This line runs only when no exception escaped the loop; otherwise endTransaction
			// rolls every row back.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	/** "yyyy-MM-dd" (a time after it is ignored) to that day at local midnight; null for null or bad input. */
	public static Date dateFromSQLiteDate(String date) {
		return parse("yyyy-MM-dd", date);
	}

	/** "HH:mm" or "HH:mm:ss" to that time of 1 January 1970, local time; null for null or bad input. */
	public static Date timeFromSQLiteDate(String time) {
		return parse("HH:mm", time);
	}

	/** The day of the date, at local midnight. */
	public static Date dateToSQLiteDate(Date date) {
		// Uses the default time zone, so midnight here is local midnight.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private static Date parse(String pattern, String value) {
		if (value == null) {
			return null;
		}
		try {
			// A new formatter is made per call because SimpleDateFormat is not thread-safe.
			// Parsing stops where the pattern ends, which is why trailing seconds or a trailing
			// time are ignored.
			return new SimpleDateFormat(pattern, Locale.US).parse(value);
		} catch (ParseException e) {
			return null;
		}
	}
}
