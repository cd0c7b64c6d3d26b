/*
 * Loads every row of the AppConfiguration table whose key and value are both non-empty into an
 * in-memory map and answers typed reads from it. from hands out one lazily created shared
 * instance, and flush reloads the map from the database. The period helpers compare the current
 * date against the configured start and end dates, and getScheduleMode maps a stored string to an
 * enum.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GOConfigManager implements GOManager {
    private static GOConfigManager instance;
    private HashMap<String, String> values;

    /**
     * Reads the database straight away, so a new object is fully populated before it is used,
     * whether or not it comes through from.
     */
    public GOConfigManager(Context context) {
        loadConfiguration(context);
    }

    private void loadConfiguration(final Context context) {
        long start = System.currentTimeMillis();

        final HashMap<String, String> values = new HashMap<>();

        // If the query returns no cursor, the map stays empty and every lookup yields null or its
        // default.
        final Cursor cursor = GCSQLiteUtils.rawQuery(GOSQLiteProvider.getInstance(context).getDatabase(), "SELECT config_key, value FROM AppConfiguration");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final String key = cursor.getString(0);
                final String value = cursor.getString(1);

                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    values.put(key, value);
                }
            }
            cursor.close();
        }

        long time = System.currentTimeMillis() - start;
        Log.w("ConfigManager", "Initialization took " + time + "ms");

        // The field is replaced only after the whole load finishes, so readers see either the
        // previous map or the complete new one.
        this.values = values;
    }

    /**
     * Created on the first call; the context passed on later calls is ignored.
     */
    public static GOConfigManager from(Context context) {
        if (instance == null) {
            instance = new GOConfigManager(context);
        }
        return instance;
    }

    public String getString(final String key) {
        return values.get(key);
    }

    /**
     * parseBoolean gives false for null or for any text other than "true" in any letter case, so a
     * missing key reads as false.
     */
    public boolean getBoolean(final String key) {
        boolean value = false;
        try {
            value = Boolean.parseBoolean(getString(key));
        } catch (Exception e) {}

        return value;
    }

    /**
     * A missing or non-numeric value makes parseInt throw, and the catch keeps the default of 0.
     */
    public int getInt(final String key) {
        int value = 0;
        try {
            value = Integer.parseInt(getString(key));
        } catch (Exception e) {}

        return value;
    }

    public Constants.GOSchedulePeriod getCurrentPeriod() {
        return getCurrentPeriod(0, 0);
    }

    /**
     * Widens the configured window by one extra day on each side: with offsets 0 and 2, the start
     * moves back 1 day and the end moves forward 3 days.
     */
    public Constants.GOSchedulePeriod getCurrentPeriod(final int addFromStartDate, final int addFromEndDate) {
        return getGenericCurrentPeriod(
                GCSQLiteUtils.dateFromSQLiteDate(getString("general_date_start")),
                GCSQLiteUtils.dateFromSQLiteDate(getString("general_date_end")),
                addFromStartDate - 1,
                addFromEndDate + 1
        );
    }

    public Constants.GOSchedulePeriod getGenericCurrentPeriod(final Date startDate, final Date endDate, final int addFromStartDate, final int addFromEndDate) {
        Constants.GOSchedulePeriod period = Constants.GOSchedulePeriod.Unknown;

        final Date now = GCSQLiteUtils.dateToSQLiteDate(new Date());

        if (now == null || startDate == null || endDate == null) {
            return period;
        }

        // An offset of zero leaves the date untouched.
        Date start = addFromStartDate != 0
                ? GCDateUtils.dateByAddingDays(startDate, addFromStartDate)
                : startDate;
        Date end = addFromEndDate != 0
                ? GCDateUtils.dateByAddingDays(endDate, addFromEndDate)
                : endDate;

        // A date equal to start or end counts as During, because before and after are both strict
        // comparisons.
        period = now.before(start) ? Constants.GOSchedulePeriod.Before : now.after(end) ? Constants.GOSchedulePeriod.After : Constants.GOSchedulePeriod.During;

        return period;
    }

    public String getToken(final String key) {
        final String value = getString(key);

        // Removes every '#' and '$' character, so "#ab$c" becomes "abc"; null or empty values are
        // returned as they are.
        return !TextUtils.isEmpty(value) ? value.replace("#", "").replace("$", "") : value;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ConfigManager [\n");
        for(Map.Entry<String, String> d : values.entrySet()){
            sb.append(d.getKey());
            sb.append("=>");
            sb.append(d.getValue());
            sb.append("\n");
        }
        sb.append("]");

        return sb.toString();
    }

    @Override
    public void flush(Context context) {
        loadConfiguration(context);
    }

    public ScheduleMode getScheduleMode() {
        ScheduleMode scheduleMode = ScheduleMode.DAILY_LISTING;

        // A missing value or an unrecognised string falls back to DAILY_LISTING.
        if (getString("schedule_mode") != null) {
            switch (getString("schedule_mode")) {
                case "daily_listing":
                    scheduleMode = ScheduleMode.DAILY_LISTING;
                    break;
                case "full_listing":
                    scheduleMode = ScheduleMode.FULL_LISTING;
                    break;
            }
        }

        return scheduleMode;
    }

    public enum ScheduleMode {
        DAILY_LISTING,
        FULL_LISTING,
    }
}
