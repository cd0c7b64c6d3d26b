package com.allevan.android.goevent.goframework.manager;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.allevan.android.goevent.goframework.util.GOIntentHelper;
import com.allevan.android.goevent.goframework.util.GOInternalUrlHelper;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.root.GoeventApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import pt.optimus.optimusalive2011.R;

/**
 * The push messages: each one received or processed is kept, by id, in the "notifications"
 * preferences as JSON ({"<id>": {"received": ms, "read": bool, "message": text, "url": link}}).
 * Registered for the activity callbacks.
 */
public class GONotificationManager implements GOManager, Application.ActivityLifecycleCallbacks {

   /**
    * The intent extra that carries the id from the notification back to the code that calls
    * processNotification.
    */
   public static final String EXTRA_NOTIFICATION_ID = "com.allevan.android.goevent.goframework.manager.GONotificationManager.EXTRA_NOTIFICATION_ID";

   /**
    * The key of the single JSON string inside the notification preferences.
    */
   private static final String KEY_MESSAGES = "messages";

   private static GONotificationManager instance;

   private final Context context;
   private final SharedPreferences prefs;

   private GONotificationManager(Context context) {
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
      // apply writes to disk later, but this SharedPreferences object sees the new value at once,
      // so the next read in this process gets it.
      prefs = this.context.getSharedPreferences(GOUtils.NOTIFICATION_PREFS, Context.MODE_PRIVATE);
   }

   public static GONotificationManager from(Context context) {
      if (instance == null) {
         instance = new GONotificationManager(context);
      }
      return instance;
   }

   /** A push message: kept unread and shown as a system notification that opens the home activity. */
   public synchronized void onMessage(String notificationId, String text, String url) {
      try {
         // The whole object is read, changed and written back; a message whose id already exists
         // replaces the old entry and resets it to unread.
         final JSONObject messages = new JSONObject(prefs.getString(KEY_MESSAGES, "{}"));
         JSONObject message = new JSONObject();
         message.put("received", System.currentTimeMillis());
         message.put("read", false);
         message.put("message", text);
         message.put("url", url);
         messages.put(notificationId, message);
         prefs.edit().putString(KEY_MESSAGES, messages.toString()).apply();
      } catch (JSONException e) {
         Log.e("NotificationManager", "Cannot store notification " + notificationId, e);
         return;
      }
      // The cast requires the application context to be a GoeventApplication.
      Intent open = new Intent(context, ((GoeventApplication) context).getHomeActivityClass());
      open.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
      // The hashCode of the id serves as both the PendingIntent request code and the notification
      // id. Each id therefore gets its own intent, and a repeated id replaces the shown
      // notification, with FLAG_UPDATE_CURRENT refreshing its extra.
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_stat_bar)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, notificationId.hashCode(), open,
                  PendingIntent.FLAG_UPDATE_CURRENT));
      ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
            .notify(notificationId.hashCode(), builder.build());
   }

   /** The messages kept, newest first, each with its "id". */
   public synchronized List<JSONObject> getNotifications() {
      List<JSONObject> list = new ArrayList<JSONObject>();
      try {
         final JSONObject messages = new JSONObject(prefs.getString(KEY_MESSAGES, "{}"));
         // Key order is not relied on; the sort below orders the entries by time.
         for (Iterator<String> ids = messages.keys(); ids.hasNext(); ) {
            String id = ids.next();
            // put returns the same object, so each entry in this freshly parsed copy gains an "id"
            // field while the stored JSON stays unchanged.
            list.add(messages.getJSONObject(id).put("id", id));
         }
      } catch (JSONException e) {
         // When parsing fails part-way, the entries read before the failure are still returned.
         Log.e("NotificationManager", "Cannot read notifications", e);
      }
      Collections.sort(list, new Comparator<JSONObject>() {
         @Override
         public int compare(JSONObject a, JSONObject b) {
            // Comparing b before a gives descending order, e.g. received 2000 before 1000; an
            // entry without "received" counts as 0 and goes last.
            return Long.compare(b.optLong("received"), a.optLong("received"));
         }
      });
      return list;
   }

   /** Records the message; a tap on its notification also marks it read and opens its link. */
   public synchronized void processNotification(String notificationId, boolean fromTap) {
      String url;
      try {
         final JSONObject messages = new JSONObject(prefs.getString(KEY_MESSAGES, "{}"));
         JSONObject message = messages.optJSONObject(notificationId);
         // An id processed before its onMessage, or whose entry was lost, gets a fresh entry with
         // no text or url.
         if (message == null) {
            message = new JSONObject();
            message.put("received", System.currentTimeMillis());
            message.put("read", false);
            messages.put(notificationId, message);
         }
         // Only a tap marks the message read; other calls leave the read flag as it was.
         if (fromTap) message.put("read", true);
         prefs.edit().putString(KEY_MESSAGES, messages.toString()).apply();
         // With "" as the default, an entry without a url yields an empty string and nothing
         // opens.
         url = message.optString("url", "");
      } catch (JSONException e) {
         Log.e("NotificationManager", "Cannot store notification " + notificationId, e);
         return;
      }
      if (!fromTap || url.isEmpty()) {
         return;
      }
      Intent intent = null;
      if (!url.startsWith("internal://")) {
         intent = GOIntentHelper.getUrlIntent(context, url);
      } else if (GOInternalUrlHelper.isAvailable(context, url)) {
         intent = GOInternalUrlHelper.getIntent(context, url);
      }
      if (intent != null) {
         try {
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
         } catch (Exception e) {
            Log.e("NotificationManager", "Cannot open " + url, e);
         }
      }
   }

   @Override
   public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
   }

   @Override
   public void onActivityStarted(Activity activity) {
   }

   @Override
   public void onActivityResumed(Activity activity) {
   }

   @Override
   public void onActivityPaused(Activity activity) {
   }

   @Override
   public void onActivityStopped(Activity activity) {
   }

   @Override
   public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
   }

   @Override
   public void onActivityDestroyed(Activity activity) {
   }

   @Override
   public void flush(Context context) {
   }
}
