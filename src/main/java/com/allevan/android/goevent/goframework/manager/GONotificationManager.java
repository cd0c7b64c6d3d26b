package com.allevan.android.goevent.goframework.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.allevan.android.goevent.goframework.util.GOUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push messages: each one processed is kept, by id, in the "notifications" preferences as
 * JSON ({"<id>": {"received": ms, "read": bool}}). Registered for the activity callbacks.
 */
public class GONotificationManager implements GOManager, Application.ActivityLifecycleCallbacks {

   public static final String EXTRA_NOTIFICATION_ID = "com.allevan.android.goevent.goframework.manager.GONotificationManager.EXTRA_NOTIFICATION_ID";

   private static final String KEY_MESSAGES = "messages";

   private static GONotificationManager instance;

   private final Context context;
   private final SharedPreferences prefs;

   private GONotificationManager(Context context) {
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
      prefs = this.context.getSharedPreferences(GOUtils.NOTIFICATION_PREFS, Context.MODE_PRIVATE);
   }

   public static GONotificationManager from(Context context) {
      if (instance == null) {
         instance = new GONotificationManager(context);
      }
      return instance;
   }

   /** Records the message; a tap on its notification also marks it read. */
   public synchronized void processNotification(String notificationId, boolean fromTap) {
      try {
         final JSONObject messages = new JSONObject(prefs.getString(KEY_MESSAGES, "{}"));
         JSONObject message = messages.optJSONObject(notificationId);
         if (message == null) {
            message = new JSONObject();
            message.put("received", System.currentTimeMillis());
            message.put("read", false);
            messages.put(notificationId, message);
         }
         if (fromTap) message.put("read", true);
         prefs.edit().putString(KEY_MESSAGES, messages.toString()).apply();
      } catch (JSONException e) {
         Log.e("NotificationManager", "Cannot store notification " + notificationId, e);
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
