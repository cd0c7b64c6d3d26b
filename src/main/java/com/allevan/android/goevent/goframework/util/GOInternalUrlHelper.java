/*
 * Turns internal links into detail screen intents. isAvailable checks the host, the single numeric
 * path segment and that a detail class is configured, and getIntent builds a GODetailsIntent from
 * the same parse.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.goframework.GODetailsIntent;

import java.util.Arrays;
import java.util.List;

/**
 * Links into the app: "internal://<kind>/<id>" opens the detail screen of a schedule object, with
 * kind events, shows, artists, performances or venues (goevent types 0 to 4).
 */
public class GOInternalUrlHelper {

   /**
    * The position in this list is the goevent type, so "venues" maps to 4 and an unknown host
    * gives -1.
    */
   private static final List<String> KINDS = Arrays.asList("events", "shows", "artists", "performances", "venues");

   /** True when the link names an object type that has a detail screen in this build. */
   public static boolean isAvailable(Context context, String url) {
      final Uri uri = Uri.parse(url);
      final int type = KINDS.indexOf(uri.getHost());
      return type != -1 && uri.getPathSegments().size() == 1 && TextUtils.isDigitsOnly(uri.getLastPathSegment())
            && DetailViewConfiguration.getDetailClassForType(type) != null;
   }

   /** Only for links isAvailable accepts. */
   public static Intent getIntent(Context context, String url) {
      final Uri uri = Uri.parse(url);
      return GODetailsIntent.createIntent(context, KINDS.indexOf(uri.getHost()), Integer.parseInt(uri.getLastPathSegment()));
   }
}
