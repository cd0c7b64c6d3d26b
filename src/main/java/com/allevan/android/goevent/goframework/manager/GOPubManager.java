/*
 * Finds splash-screen ads among the downloaded files, reports their display to GOMetricsManager
 * and builds their click URL. getPub scans the Pubs folder on every call, with no cache, so files
 * brought in by the update that checkUpdate starts are picked up at once. The other methods take
 * the Pub that getPub returns.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;

import com.allevan.android.goevent.goframework.util.GOFileUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.allevan.android.goevent.modules.ads.Pub;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splash-screen ads. They come with the images update: the downloaded resources folder holds
 * Pubs/pub_<id>_<language>.(png|jpg|jpeg|gif).
 */
public class GOPubManager implements GOManager {

   /**
    * Group 1 is the ad id and group 2 the language index; names in any other form, including
    * upper-case extensions, are ignored.
    */
   private static final Pattern PUB_FILE = Pattern.compile("pub_([0-9]+)_([0-9]+)\\.(png|jpg|jpeg|gif)");

   private static GOPubManager instance;

   private final Context context;

   private GOPubManager(Context context) {
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
   }

   public static GOPubManager from(Context context) {
      if (instance == null) {
         instance = new GOPubManager(context);
      }
      return instance;
   }

   /** Pubs are part of the images update. */
   public void checkUpdate() {
      GOUpdateManager.from(context).update();
   }

   /** The pub with the lowest id for that language, or null. */
   public Pub getPub(int language) {
      // listFiles returns null when the folder is missing or cannot be read, and getPub then
      // returns null.
      final File[] files = new File(GOFileUtils.getResourcesPath(context), "Pubs").listFiles();
      Pub pub = null;
      if (files != null) {
         for (File file : files) {
            final Matcher m = PUB_FILE.matcher(file.getName());
            // Example: for language 0, pub_7_0.png and pub_3_0.jpg both match and pub_3_0 is
            // returned; pub_1_1.gif is skipped.
            if (m.matches() && Integer.parseInt(m.group(2)) == language) {
               final int id = Integer.parseInt(m.group(1));
               if (pub == null || id < pub.getId()) pub = new Pub(id, file);
            }
         }
      }
      return pub;
   }

   public void onDisplayPub(Pub pub, int language) {
      // The label is id_language, e.g. 3_0; pub must not be null.
      GOMetricsManager.from(context).sendEvent("pub", "display", String.format(Locale.US, "%d_%d", pub.getId(), language), null);
   }

   public String getClickUrl(Pub pub, int language) {
      // The format string takes three arguments: the id, the language and an empty third value.
      return String.format(Locale.US, GOWebServiceUtils.PUB_PATH_URL_PUB, pub.getId(), language, "");
   }

   /** How long a pub stays on screen, in ms. */
   public long getDisplayTime() {
      return 5000L;
   }

   @Override
   public void flush(Context context) {
   }
}
