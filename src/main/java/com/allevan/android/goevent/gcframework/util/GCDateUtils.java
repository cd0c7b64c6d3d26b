/*
 * Gives date helpers: formatting with patterns in GOLocaleManager's locale, shifting by days,
 * joining a day with a time of day, and relative-time text.
 */
package com.allevan.android.goevent.gcframework.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.allevan.android.goevent.goframework.manager.GOLocaleManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GCDateUtils {

	/** Each name spells its pattern, in the app's language. */
	public enum DateFormat {
		dMMMMyyyy("d MMMM yyyy"), EEEdMMM("EEE d MMM"), HHmm("HH:mm"), dMMM("d MMM");

		private final String pattern;

		DateFormat(String pattern) {
			this.pattern = pattern;
		}
	}

	private GCDateUtils() { }

	public static String formatDate(Context context, DateFormat format, Date date) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(format.pattern, GOLocaleManager.from(context).getLocale()).format(date);
	}

	public static Date dateByAddingDays(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Negative days go back, and month ends roll over: adding 1 to a month's last day gives
		// the next month's first.
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	/** The day of date at the time of day of time. */
	public static Date datetimeWithDateAndTime(Date date, Date time) {
		Calendar t = Calendar.getInstance();
		t.setTime(time);
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Hours, minutes and seconds come from time, and its day is discarded. A time of 21:30:45
		// gives 21:30:45.000 on date's day.
		c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
		c.set(Calendar.SECOND, t.get(Calendar.SECOND));
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * A show's hours: "21:00", or "21:00 - 22:15" with an end time. The days are the caller's to
	 * show (it groups by day), so only the times are written.
	 */
	public static String formatWith(Context context, Date dateStart, Date timeStart, Date dateEnd, Date timeEnd, Date refDate) {
		// dateStart, dateEnd and refDate are not read. Start 21:00 with end 22:15 gives "21:00 -
		// 22:15".
		String start = formatDate(context, DateFormat.HHmm, timeStart);
		return timeEnd == null ? start : start + " - " + formatDate(context, DateFormat.HHmm, timeEnd);
	}

	/** How long ago a friend's position was sent, e.g. "5 minutes ago". */
	public static String friendFinderLastLocationIntervalFromNow(Context context, Date date) {
		// The resolution is one minute, so spans are never given in seconds; context is not used.
		return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
	}
}
