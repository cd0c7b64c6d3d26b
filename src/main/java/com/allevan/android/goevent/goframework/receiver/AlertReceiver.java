/*
 * Reads the numeric id at the end of the intent's URI and looks the item up in the schedule
 * database that GOSQLiteProvider holds, choosing PERFORMANCE_QUERY for URIs under the performances
 * prefix and SHOW_QUERY for anything else. From the row's start date and time it builds a text
 * giving how long remains, then posts a notification keyed by the URI.
 */
package com.allevan.android.goevent.goframework.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.GODetailsIntent;
import com.allevan.android.goevent.goframework.manager.GOAlertManager;
import com.allevan.android.goevent.goframework.provider.ScheduleContract;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.root.GOHomeActivity;
import com.allevan.android.goevent.root.GoeventApplication;

import java.util.Date;

import pt.optimus.optimusalive2011.R;

/**
 * Fires the reminder GOAlertManager scheduled: the intent data is a show's or a performance's URI.
 * Posts a notification that opens the home activity, which starts the show's artist or event
 * (GOHomeActivity.EXTRA_INTENT).
 */
public class AlertReceiver extends BroadcastReceiver {

   private static final String SHOW_QUERY = "SELECT object_type AS Type, object_id AS Id,"
         + " object_title AS Title, date_start AS DateStart, time_start AS TimeStart"
         + " FROM ShowsExtended WHERE _id = ?";

   /**
    * Performances have no object type column, so this query returns the constant 2 as Type, beside
    * the artist's id and title; GODetailsIntent later receives that pair. Without a matching
    * artist the join yields no row.
    */
   private static final String PERFORMANCE_QUERY = "SELECT 2 AS Type, Artists._id AS Id,"
         + " Artists.title AS Title, Performances.date_start AS DateStart,"
         + " Performances.time_start AS TimeStart FROM Performances, Artists"
         + " WHERE Performances._id = ? AND Artists._id = Performances.artist_id";

   @Override
   public void onReceive(Context context, Intent intent) {
      Uri uri = intent.getData();
      if (uri == null) {
         return;
      }
      boolean performance = uri.toString().startsWith(ScheduleContract.Performances.CONTENT_URI.toString());
      // parseId reads the id from the URI's last path segment, whichever of the two queries is
      // used.
      Cursor cursor = GOSQLiteProvider.getInstance(context).getDatabase().rawQuery(
            performance ? PERFORMANCE_QUERY : SHOW_QUERY,
            new String[] {Long.toString(ContentUris.parseId(uri))});
      try {
         // A missing row, or a missing date or time, posts nothing, and the finally block still
         // closes the cursor.
         if (!cursor.moveToFirst()) {
            return;
         }
         Date dateStart = GCCursor.getDate(cursor, "DateStart");
         Date timeStart = GCCursor.getTime(cursor, "TimeStart");
         if (dateStart == null || timeStart == null) {
            return;
         }
         // Start time minus now gives the remaining time in ms. Example: a show at 21:00 whose
         // alarm fires at 20:30 passes 1,800,000. A late alarm passes a negative value.
         long start = GCDateUtils.datetimeWithDateAndTime(dateStart, timeStart).getTime();
         String text = GOAlertManager.getMessageAlertTimeBefore(context,
               GCCursor.getString(cursor, "Title"), start - System.currentTimeMillis());

         // The application must be a GoeventApplication, or this cast throws.
         Intent open = new Intent(context, ((GoeventApplication) context.getApplicationContext()).getHomeActivityClass());
         open.putExtra(GOHomeActivity.EXTRA_INTENT,
               GODetailsIntent.createIntent(context, GCCursor.getInt(cursor, "Type"), GCCursor.getInt(cursor, "Id")));
         // The same URI always gives the same hash, so a repeated reminder for one item replaces
         // its notification. With FLAG_UPDATE_CURRENT, the same request code also refreshes the
         // extras of an existing pending intent.
         int notificationId = uri.hashCode();

         NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
               .setSmallIcon(R.drawable.ic_stat_bar)
               .setContentTitle(context.getString(R.string.app_name))
               .setContentText(text)
               .setAutoCancel(true)
               .setContentIntent(PendingIntent.getActivity(context, notificationId, open,
                     PendingIntent.FLAG_UPDATE_CURRENT));
         ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
               .notify(notificationId, builder.build());
      } finally {
         cursor.close();
      }
   }
}
