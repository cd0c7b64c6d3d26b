/*
 * Schedules reminder alarms for the user's favorites through AlarmManager, each firing a set lead
 * time before the start. The lead time is loaded from shared preferences at construction and
 * changed through setAlertTimeBeforeIndex, which saves it and calls resetAll; a negative value
 * turns alerts off. resetAll cancels and then re-adds alarms. Which favorites it uses depends on
 * Config_Android.Features.Favorite.MODE: Show mode uses favorite performances and shows, and any
 * other mode uses the shows of favorite events and artists. Each alarm is a broadcast to
 * AlertReceiver whose data URI names the target row, so cancel and add build matching
 * PendingIntents. Static helpers turn lead times into localized text through GOTextManager.
 */
package com.allevan.android.goevent.goframework.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.allevan.android.goevent.derivation.Config_Android;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.provider.ScheduleContract;
import com.allevan.android.goevent.goframework.receiver.AlertReceiver;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;

import java.util.Date;
import java.util.Locale;

/**
 * Controls alerts and reminders. If reminders are active, schedules alerts via Android's AlarmManager and
 * cancels previously scheduled alerts.
 *
 */
public class GOAlertManager implements GOManager {

    private static GOAlertManager instance;

    private Context context;
    private AlarmManager alarmManager;

    /**
     * Lead time in milliseconds before a start; a negative value means alerts are off.
     */
    private long alertTimeBefore;

    private GOAlertManager(Context context) {
        this.context = context.getApplicationContext();

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        SharedPreferences preferences = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);

        // Read once here; afterwards only setAlertTimeBeforeIndex changes it, updating both the
        // field and the stored preference.
        alertTimeBefore = preferences.getLong(GOUtils.getAlertTimeKey(), Constants.ALERT_TIME_BEFORE_CHOICE_DEFAULT);
    }

    /**
     * Lazily creates the shared instance on the first call; the context passed on later calls is
     * ignored.
     */
    public static GOAlertManager from(Context context) {
        if (instance == null) {
            instance = new GOAlertManager(context);
        }
        return instance;
    }

    public boolean areAlertsEnabled() {
        return true;
    }

    public long getAlertTimeBefore() {
        return alertTimeBefore;
    }

    public int getAlertTimeChoiceIndex() {
        // Stays -1 when the current lead time is not one of Constants.ALERT_TIME_BEFORE_CHOICES.
        int index = -1;
        for (int i = 0; i < Constants.ALERT_TIME_BEFORE_CHOICES.length; i++) {
            if (Constants.ALERT_TIME_BEFORE_CHOICES[i] == alertTimeBefore) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void setAlertTimeBeforeIndex(int choiceIndex) {
        // Out-of-range indexes are ignored.
        if (choiceIndex < 0 || choiceIndex >= Constants.ALERT_TIME_BEFORE_CHOICES.length) {
            return;
        }

        final long alertTime = Constants.ALERT_TIME_BEFORE_CHOICES[choiceIndex];
        // Choosing the current value again writes nothing and leaves existing alarms as they are.
        if (alertTime != alertTimeBefore) {
            SharedPreferences sp = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(GOUtils.getAlertTimeKey(), alertTime);
            editor.commit();

            alertTimeBefore = alertTime;

            // Any previously scheduled alerts must be cancelled and re-created based on the
            // new notification time.
            resetAll();

            // Positive times are sent in minutes, for example 1,800,000 ms as "30"; zero or
            // negative values are sent unchanged.
            GOMetricsManager.from(context).sendEvent("user_settings_reminder", "change", Long.toString(alertTime > 0 ? alertTime / 60000 : alertTime), null);
        }
    }

    /**
     * Cancels previously scheduled alerts (for events, performances, shows and artists).
     */
    public void cancelAll() {
        // This must select the same favorites as addAll for the same MODE, or alarms created there
        // would not be matched here.
        if (Config_Android.Features.Favorite.MODE == Constants.FavoriteMode.Show) {
            cancelFavoriteAlerts();
        } else {
            cancelFavoriteShowAlerts();
        }
    }

    /**
     * Cancels alarms for the shows of favorite events and artists.
     */
    private void cancelFavoriteShowAlerts() {
        // Look up the shows of the favorited events (type 0) and artists (type 2).
        final GOFavoriteManager favoriteManager = GOFavoriteManager.from(context);
        // Uses the same row selection as the non-Show query in addAll, so the cancelled (FavType,
        // FavId) pairs equal those add scheduled; FavId is the ShowsExtended row id, not the event
        // or artist id.
        final String query = String.format(Locale.US,
                "SELECT ShowsExtended.object_type AS FavType, ShowsExtended._id AS FavId"
                        + ", ShowsExtended.object_id AS Id, ShowsExtended.object_title"
                        + " AS Title, ShowsExtended.date_start AS DateStart"
                        + ", ShowsExtended.time_start AS TimeStart FROM ShowsExtended"
                        + " WHERE (ShowsExtended.object_type = %1$d AND ShowsExtended.object_id IN (%3$s))"
                        + " OR (ShowsExtended.object_type = %2$d AND ShowsExtended.object_id IN (%4$s))",
                GOUtils.BaseType.EVENT, GOUtils.BaseType.ARTIST,
                TextUtils.join(", ", favoriteManager.getEvents()),
                TextUtils.join(", ", favoriteManager.getArtists()));
        final Cursor cursor = GCSQLiteUtils.rawQuery(GOSQLiteProvider.getInstance(context).getDatabase(), query);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final int favType = GCCursor.getInt(cursor, "FavType");
                final int favId = GCCursor.getInt(cursor, "FavId");
                final Date dateStart = GCCursor.getDate(cursor, "DateStart");
                final Date timeStart = GCCursor.getTime(cursor, "TimeStart");

                // Rows without a date or time never got an alarm in scheduleAlertsFromQuery, so
                // they are skipped here as well.
                if (dateStart == null || timeStart == null) {
                    continue;
                }

                cancel(favType, favId);
            }
            cursor.close();
        }
    }

    /**
     * Cancels alarms for favorite performances and shows.
     */
    private void cancelFavoriteAlerts() {
        final GOFavoriteManager favoriteManager = GOFavoriteManager.from(context);

        for (String oid : favoriteManager.getPerformances()) {
            // Favorite ids come as strings; an entry that does not parse becomes -1 and is
            // skipped.
            int id = parseIntOrDefault(oid, -1);

            if (id != -1) {
                cancel(GOUtils.BaseType.PERFORMANCE, id);
            }
        }

        for (String oid : favoriteManager.getShows()) {
            int id = parseIntOrDefault(oid, -1);

            if (id != -1) {
                cancel(GOUtils.BaseType.SHOW, id);
            }
        }
    }

    /**
     * Cancels a previously scheduled alert.
     *
     * @param baseType The type of the alert recipient (event, performance, artist or show)
     * @param identifier ID of the recipient.
     */
    public void cancel(int baseType, int identifier) {
        Log.i("AlertManager", "Cancelling alert:  " + describeAlertTarget(baseType, identifier));
        // A newly built PendingIntent with the same data URI matches the one used by add, so this
        // cancels that alarm; an unknown type gives null and nothing is cancelled.
        PendingIntent intent = buildAlertIntent(baseType, identifier);
        if (intent != null) {
            alarmManager.cancel(intent);
        }
    }

    /**
     * Schedules an alert.
     *
     * @param when The time when the message should be delivered.
     * @param relationType The type of the alert recipient (event, performance, artist or show)
     * @param identifier ID of the recipient.
     */
    public void add(long when, int relationType, int identifier) {
        Log.i("AlertManager", "Adding alert: " + describeAlertTarget(relationType, identifier) + " at time " + when);
        // Nothing is scheduled when alerts are off or the alert time has passed, for example a
        // show 10 minutes away with a 15-minute lead time.
        if (alertTimeBefore < 0 || when < System.currentTimeMillis()) {
            return;
        }

        PendingIntent intent = buildAlertIntent(relationType, identifier);
        if (intent != null) {
            long alarmTime = when;
            // From API 23, setAndAllowWhileIdle lets the alarm fire during Doze; older versions
            // use set. Both use RTC_WAKEUP, so the time is wall-clock milliseconds and the device
            // is woken.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, intent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, intent);
            }
        }
    }

    /**
     * Schedules alerts for all favorites.
     */
    public void addAll() {
        // Don't schedule anything if alerts are turned off.
        if (alertTimeBefore < 0) {
            return;
        }

        final GOFavoriteManager manager = GOFavoriteManager.from(context);
        // In this branch FavType is ShowsExtended.object_type, the event or artist type, and FavId
        // is the show row id.
        if (Config_Android.Features.Favorite.MODE != Constants.FavoriteMode.Show) {
            final String query = String.format(Locale.US,
                    "SELECT"
                            + " ShowsExtended.object_type AS FavType"
                            + ", ShowsExtended._id AS FavId"
                            + ", ShowsExtended.object_id AS Id"
                            + ", ShowsExtended.object_title AS Title"
                            + ", ShowsExtended.date_start AS DateStart"
                            + ", ShowsExtended.time_start AS TimeStart"
                            + " FROM ShowsExtended"
                            + " WHERE (ShowsExtended.object_type = %1$d AND ShowsExtended.object_id IN (%3$s))"
                            + " OR (ShowsExtended.object_type = %2$d AND ShowsExtended.object_id IN (%4$s))",
                    GOUtils.BaseType.EVENT, GOUtils.BaseType.ARTIST,
                    TextUtils.join(", ", manager.getEvents()),
                    TextUtils.join(", ", manager.getArtists())
            );
            scheduleAlertsFromQuery(query);
        } else {
            // Show mode combines favorite performances, joined to their artist for the title, with
            // favorite shows through UNION ALL into the column set scheduleAlertsFromQuery reads;
            // performance rows get FavType PERFORMANCE and their own id as FavId.
            final String query = String.format(Locale.US,
                    "SELECT"
                            + " FavType"
                            + ", FavId"
                            + ", Id"
                            + ", Title"
                            + ", DateStart"
                            + ", TimeStart"
                            + " FROM ("
                            + " SELECT %1$d AS FavType"
                            + ", Performances._id AS FavId"
                            + ", Artists._id AS Id"
                            + ", Artists.title AS Title"
                            + ", Performances.date_start AS DateStart"
                            + ", Performances.time_start AS TimeStart"
                            + " FROM Performances, Artists"
                            + " WHERE Performances._id IN (%2$s)"
                            + " AND Artists._id = Performances.artist_id"
                            + " UNION ALL"
                            + " SELECT ShowsExtended.object_type AS FavType"
                            + ", ShowsExtended._id AS FavId"
                            + ", ShowsExtended.object_id AS Id"
                            + ", ShowsExtended.object_title AS Title"
                            + ", ShowsExtended.date_start AS DateStart"
                            + ", ShowsExtended.time_start AS TimeStart"
                            + " FROM ShowsExtended"
                            + " WHERE ShowsExtended._id IN (%3$s)"
                            + " )",
                    GOUtils.BaseType.PERFORMANCE,
                    TextUtils.join(", ", manager.getPerformances()),
                    TextUtils.join(", ", manager.getShows())
            );
            scheduleAlertsFromQuery(query);
        }
    }

    /**
     * Using a raw SQL query, schedules an alert for a number of tuples. Each returned row in
     * the query must have the columns FavType, FavId, DateStart and TimeStart.
     */
    private void scheduleAlertsFromQuery(String query) {
        Cursor cursor = GCSQLiteUtils.rawQuery(GOSQLiteProvider.getInstance(context).getDatabase(), query);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int favType = GCCursor.getInt(cursor, "FavType");
                int favId = GCCursor.getInt(cursor, "FavId");
                Date dateStart = GCCursor.getDate(cursor, "DateStart");
                Date timeStart = GCCursor.getTime(cursor, "TimeStart");

                if (dateStart == null || timeStart == null) {
                    continue;
                }

                // The alarm time is start minus lead time; a start at 20:00 with a lead of 900,000
                // ms gives 19:45.
                Date datetimeStart = GCDateUtils.datetimeWithDateAndTime(dateStart, timeStart);

                add(datetimeStart.getTime() - alertTimeBefore, favType, favId);
            }
            cursor.close();
        }
    }

    /**
     * Cancels and re-schedules all alerts for the current set of favorites.
     */
    public void resetAll() {
        // Cancelling first rebuilds each current favorite's alarm with the current lead time; when
        // alerts are off, addAll adds nothing, so only the cancel takes effect.
        cancelAll();
        addAll();
    }

    public long[] getAlertTimeBeforeChoices() {
        return Constants.ALERT_TIME_BEFORE_CHOICES;
    }

    public static String getStringAlertTimeBefore(Context context, long timeChoice) {
        if (timeChoice < 0) {
            // text for alerts turned off
            return GOTextManager.from(context).getString(51804);
        }

        // minutes, or hours from one hour on
        int textKey = 20009;
        // 900,000 ms gives 15 with the minute key; 5,400,000 ms reaches the hour branch and gives
        // ceil(1.5) = 2 with the hour key. Rounding up means 90,000 ms shows as 2 minutes.
        int value = (int) Math.ceil((double) timeChoice / 60000);
        if (timeChoice >= 3600000) {
            value = (int) Math.ceil((double) timeChoice / 3600000);
            textKey = 20008;
        }
        // value is passed both as the plural quantity and as the format argument.
        return GOTextManager.from(context).getStringQuantity(textKey, value, value);
    }

    public static String getMessageAlertTimeBefore(Context context, String name, long remainingTime) {
        // minutes, or hours from one hour on
        int textKey = 20011;
        // Rounds like getStringAlertTimeBefore, but name comes before the number in the format
        // arguments; 3,700,000 ms takes the hour branch and gives ceil(1.03) = 2.
        int value = (int) Math.ceil((double) remainingTime / 60000);
        if (remainingTime >= 3600000) {
            textKey = 20010;
            value = (int) Math.ceil((double) remainingTime / 3600000);
        }
        return GOTextManager.from(context).getStringQuantity(textKey, value, name, value);
    }

    public static CharSequence[] getStringAlertTimeBeforeStrings(Context context) {
        long[] choices = Constants.ALERT_TIME_BEFORE_CHOICES;
        // One label per choice, in the same order, so position i in this list is the index
        // setAlertTimeBeforeIndex expects.
        CharSequence[] strings = new CharSequence[choices.length];
        for (int i = 0; i < choices.length; i++) {
            strings[i] = getStringAlertTimeBefore(context, choices[i]);
        }
        return strings;
    }

    /**
     * Creates a {@link PendingIntent} that will deliver a notification for the given entity.
     */
    private PendingIntent buildAlertIntent(int type, int id) {
        // EVENT, SHOW and ARTIST alarms all point at Shows rows because their ids are show row
        // ids; PERFORMANCE points at Performances.
        final Uri uri;

        switch (type) {
            case GOUtils.BaseType.EVENT:
            case GOUtils.BaseType.SHOW:
            case GOUtils.BaseType.ARTIST:
                uri = ScheduleContract.Shows.CONTENT_URI;
                break;
            case GOUtils.BaseType.PERFORMANCE:
                uri = ScheduleContract.Performances.CONTENT_URI;
                break;
            default:
                return null;
        }

        Intent intent = new Intent(context, AlertReceiver.class);
        intent.setData(ContentUris.withAppendedId(uri, id));

        // Every alarm uses request code 0, so the data URI alone tells the PendingIntents apart;
        // FLAG_UPDATE_CURRENT reuses an existing one for the same URI.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static int parseIntOrDefault(String s, int defaultValue) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * Builds the text used only in the log lines of cancel and add.
     */
    private static String describeAlertTarget(int type, int id) {
        final String descr;

        switch (type) {
            case GOUtils.BaseType.EVENT:
                descr = "(event, " + id + ")";
                break;
            case GOUtils.BaseType.PERFORMANCE:
                descr = "(performance, " + id + ")";
                break;
            case GOUtils.BaseType.SHOW:
                descr = "(show, " + id + ")";
                break;
            case GOUtils.BaseType.ARTIST:
                descr = "(artist, " + id + ")";
                break;
            default:
                descr = "(unknown, " + id + ")";
                break;
        }

        return descr;
    }

    @Override
    public void flush(Context context) {
        // Flushing rebuilds every alarm from the current favorites and lead time.
        resetAll();
    }
}
