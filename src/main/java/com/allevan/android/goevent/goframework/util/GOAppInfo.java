/*
 * Static helpers that report app identity and state. They cover version code and name from the
 * package manager, the build's product version, store links, a cached location-permission check,
 * and a summary of the stored data versions for display.
 */
package com.allevan.android.goevent.goframework.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.allevan.android.goevent.goframework.manager.GOUpdateManager;

public class GOAppInfo {

    /**
     * Integer.MIN_VALUE marks "not yet checked"; afterwards it holds PERMISSION_GRANTED or
     * PERMISSION_DENIED.
     */
    private static int locationPermissionState = Integer.MIN_VALUE;

    private GOAppInfo() {}

    /**
     * Any exception from the package lookup, including a missing package, leaves the caller's
     * default in place.
     */
    public static int getApplicationVersionCode(Context context, int defaultVersionCode) {
        int versionCode = defaultVersionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) { }
        return versionCode;
    }

    /** The app's version name as set in Android project */
    public static String getProjectVersionName(Context context) {
        // Stays null when the lookup throws.
        String versionName = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) { }
        return versionName;
    }

    public static String getProductVersionName() {
        return Build.COMPILE_GOEVENT_VERSION;
    }

    public static String getApplicationUrl(Context context) {
        return getApplicationUrl(context, false);
    }

    public static String getApplicationUrl(Context context, boolean isAppScheme) {
        // The context is not read; isAppScheme only controls whether a trailing space is appended.
        return "http://apps.example/app/event-2016" +  (isAppScheme ? " " : "");
    }

    public static String getApplicationMarketAppUrl(Context context) {
        return "market://details?id=" + context.getPackageName();
    }

    /**
     * The permission is checked once per process, with the first non-null context, and cached in
     * the static field, so a grant or revoke made later in the same process is not seen. A null
     * context returns false without touching the cache.
     */
    public static boolean hasPermissionToLocation(Context context) {
        boolean hasPermission = false;
        if (null != context) {
            if(locationPermissionState == Integer.MIN_VALUE) {
                if(context.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName())
                        == PackageManager.PERMISSION_GRANTED) {
                    locationPermissionState = PackageManager.PERMISSION_GRANTED;
                } else {
                    locationPermissionState = PackageManager.PERMISSION_DENIED;
                }
            }
            hasPermission = (locationPermissionState == PackageManager.PERMISSION_GRANTED);
        }
        return hasPermission;
    }

    public static String getDataVersion(Context context) {
        StringBuilder sb = new StringBuilder();
        // Builds a line such as "S:81 - I:5 - M:-1<br />": the stored schedule version, the stored
        // image version, then the map version from shared preferences, with -1 when none is
        // stored.
        sb.append("S:").append(GOUpdateManager.from(context).getCurrentDatabaseVersion()).append(" - ");
        sb.append("I:").append(GOUpdateManager.from(context).getCurrentImagesVersion()).append(" - ");
        sb.append("M:").append(context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE)
                .getInt(GOUtils.getMapLocalKey(), -1));
        if (!TextUtils.isEmpty("")) {
            sb.append("<br />")
                    .append("P:").append(context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE)
                                                      .getString(GOUtils.getPubKey(), "-"));
        }
        sb.append("<br />");
        return sb.toString();
    }

}
