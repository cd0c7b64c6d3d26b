/*
 * Reports whether a package is installed by asking PackageManager for its info, treating
 * NameNotFoundException as not installed.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class GOApps {

   public static boolean isAppInstalled(Context context, String packageName) {
      try {
         context.getPackageManager().getPackageInfo(packageName, 0);
         return true;
      } catch (PackageManager.NameNotFoundException e) {
         return false;
      }
   }
}
