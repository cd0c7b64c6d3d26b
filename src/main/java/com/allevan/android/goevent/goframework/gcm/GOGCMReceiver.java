/*
 * Routes the push service's two broadcasts by action. A registration answer is saved and passed to
 * GOGCMRegistrationService to be sent to the push server. A message with an id goes to
 * GONotificationManager; any other action is ignored.
 */
package com.allevan.android.goevent.goframework.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.allevan.android.goevent.goframework.manager.GONotificationManager;

/**
 * What the push service sends the app: the registration id GCMExtendedRegistrar asked for (kept
 * where GCMRegistrar reads it, then registered with the push server), and the messages (extras
 * "id", "message" and an optional link "url"), handed to GONotificationManager.
 */
public class GOGCMReceiver extends BroadcastReceiver {

   @Override
   public void onReceive(Context context, Intent intent) {
      if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
         String registrationId = intent.getStringExtra("registration_id");
         // An answer without an id is dropped, so a failed registration leaves the stored id as it
         // was.
         if (TextUtils.isEmpty(registrationId)) {
            return;
         }
         context.getSharedPreferences("gcm_registrar", Context.MODE_PRIVATE).edit()
               .putString("regId", registrationId).commit();
         Intent register = new Intent(context, GOGCMRegistrationService.class);
         register.setAction(GCMPackageHelper.getActionRegisterIntentName(context));
         // This key must match EXTRA_REGISTRATION_ID in GOGCMRegistrationService, which reads it
         // back.
         register.putExtra("com.allevan.android.goevent.extra.REGISTRATION_ID", registrationId);
         context.startService(register);
      } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
         String id = intent.getStringExtra("id");
         // Messages without an id are dropped; "message" and "url" may be null when handed on.
         if (!TextUtils.isEmpty(id)) {
            GONotificationManager.from(context).onMessage(id, intent.getStringExtra("message"), intent.getStringExtra("url"));
         }
      }
   }
}
