/*
 * Asks the ConnectivityManager whether the active network is up.
 */
package com.allevan.android.goevent.gcframework.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state helpers (needs the ACCESS_NETWORK_STATE permission). */
@SuppressWarnings("deprecation")
public class GCNetworkUtils {

   private GCNetworkUtils() {
   }

   /** True when the active network is connected or connecting. */
   public static boolean isNetworkAvailable(Context context) {
      final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // A missing service and no active network both count as no network.
      final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
      // Connecting counts as available, so a request can still fail while the link comes up.
      return info != null && info.isConnectedOrConnecting();
   }
}
