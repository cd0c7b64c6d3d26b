/*
 * Builds an ACTION_VIEW intent for a URL string so the system can pick an app to show it.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class GOIntentHelper {

   /** Opens a web link in the browser. */
   public static Intent getUrlIntent(Context context, String url) {
      return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
   }
}
