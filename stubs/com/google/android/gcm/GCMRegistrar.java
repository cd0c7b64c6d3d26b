// Stand-in for the Google Cloud Messaging client library, which is not served here.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

public final class GCMRegistrar {

   static final String PREFS = "gcm_registrar";
   static final String PROPERTY_REG_ID = "regId";

   private GCMRegistrar() {
   }

   /** Throws UnsupportedOperationException when the Google services framework is missing. */
   public static void checkDevice(Context context) {
      // Unlike the real checkDevice, this stub does not first reject devices below API level 8; it
      // only looks for the services framework package.
      try {
         context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
      } catch (PackageManager.NameNotFoundException e) {
         throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
      }
   }

   /** Throws IllegalStateException when a manifest entry needed for GCM is missing. */
   public static void checkManifest(Context context) {
      PackageManager pm = context.getPackageManager();
      String pkg = context.getPackageName();
      String permission = pkg + ".permission.C2D_MESSAGE";
      PackageInfo info;
      try {
         info = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
      } catch (PackageManager.NameNotFoundException e) {
         throw new IllegalStateException("Could not get package info for " + pkg);
      }
      boolean declared = false;
      if (info.permissions != null) {
         for (android.content.pm.PermissionInfo p : info.permissions) {
            if (permission.equals(p.name)) declared = true;
         }
      }
      if (!declared) throw new IllegalStateException("Permission not declared: " + permission);
      List<String> used = info.requestedPermissions == null
            ? Arrays.<String>asList() : Arrays.asList(info.requestedPermissions);
      for (String p : new String[] {permission, "com.google.android.c2dm.permission.RECEIVE"}) {
         if (!used.contains(p)) throw new IllegalStateException("Permission not used: " + p);
      }
      for (String action : new String[] {"com.google.android.c2dm.intent.RECEIVE",
            "com.google.android.c2dm.intent.REGISTRATION"}) {
         Intent intent = new Intent(action).setPackage(pkg);
         if (pm.queryBroadcastReceivers(intent, 0).isEmpty()) {
            throw new IllegalStateException("No receiver for action " + action);
         }
      }
   }

   /** The stored registration id, or "" when none. */
   public static String getRegistrationId(Context context) {
      // The real registrar also returns "" once the app's version code differs from the one stored
      // with the id; this stub returns whatever is stored.
      return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
   }
}
