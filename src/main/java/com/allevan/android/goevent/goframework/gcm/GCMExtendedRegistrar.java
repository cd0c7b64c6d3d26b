/*
 * Sends a one-way registration request to the push service; nothing is returned, and GOGCMReceiver
 * picks up the answer.
 */
package com.allevan.android.goevent.goframework.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Asks the push service (the Google services framework) for a registration id. The answer comes
 * back as a com.google.android.c2dm.intent.REGISTRATION broadcast to the app.
 */
public class GCMExtendedRegistrar {

   private static final String SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";

   private GCMExtendedRegistrar() {
   }

   public static void register(Context context) {
      Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
      // Targets the framework package so only the push service can receive the request.
      intent.setPackage("com.google.android.gsf");
      // The "app" extra is a PendingIntent that identifies this app's package to the push service.
      intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
      intent.putExtra("sender", SENDER_ID);
      context.startService(intent);
   }
}
