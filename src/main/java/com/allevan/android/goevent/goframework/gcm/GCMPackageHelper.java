/*
 * Builds the push registration action names from the package name, so GOGCMReceiver and
 * GOGCMRegistrationService always use the same strings.
 */
package com.allevan.android.goevent.goframework.gcm;

import android.content.Context;

/** Names of the app's own push registration actions, handled by GOGCMRegistrationService. */
public class GCMPackageHelper {

   private GCMPackageHelper() {
   }

   public static String getActionRegisterIntentName(Context context) {
      return context.getPackageName() + ".gcm.intent.REGISTER";
   }

   public static String getActionUnregisterIntentName(Context context) {
      return context.getPackageName() + ".gcm.intent.UNREGISTER";
   }
}
