/*
 * Finds drawables by name, trying the downloaded resources folder first and the app's packaged
 * drawables second, and caches each result per folder and name. getDesignDrawable and
 * getImageDrawable both go through getDrawable. On a miss, getDrawable calls load and stores the
 * drawable's constant state, so every later call gets a new Drawable rather than one shared
 * object. The other public methods wrap that result: an auto-coloured pressed variant, a two-state
 * list that falls back to colours, and thumbnails that fall back to a remote URL for
 * AsyncImageView. flush empties the cache so that files replaced on disk are read again.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;

import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawable;
import com.allevan.android.goevent.goframework.util.GOFileUtils;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import greendroid.widget.AsyncImageView;

/**
 * Images by name. The downloaded resources folder (GOFileUtils.getResourcesPath) wins: design
 * images in Design/, content images in Images/, as name.(png|jpg|jpeg|gif); then the app's own
 * drawable of that name.
 */
@SuppressWarnings("deprecation")
public class GOImageManager implements GOManager {

   /**
    * Tried in this order, so for a name that has both a.png and a.jpg the png wins.
    */
   private static final String[] EXTENSIONS = {"png", "jpg", "jpeg", "gif"};

   /**
    * Created on the first from call; later calls ignore the context they pass.
    */
   private static GOImageManager instance;

   private final Context context;
   /** Loaded images by folder/name; null values remember a miss. Emptied by flush. */
   private final HashMap<String, Drawable.ConstantState> cache = new HashMap<>();

   private GOImageManager(Context context) {
      // The application context is kept so the long-lived singleton does not hold on to an
      // activity.
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
   }

   public static GOImageManager from(Context context) {
      if (instance == null) {
         instance = new GOImageManager(context);
      }
      return instance;
   }

   public Drawable getDesignDrawable(String name) {
      return getDrawable("Design", name);
   }

   /** The design image, darkened when pressed; null when there is none. */
   public Drawable getDesignAutocoloredDrawable(String name) {
      final Drawable drawable = getDesignDrawable(name);
      return drawable == null ? null
          : new AutoColorDrawable(context, drawable, "transparent_button", "transparent_button_pressed");
   }

   public Drawable getImageDrawable(String name) {
      return getDrawable("Images", name);
   }

   /** Each name is a design image or, failing that, a colour name of GOColorManager. */
   public Drawable getStateListDrawable(String normal, String pressed) {
      final StateListDrawable drawable = new StateListDrawable();
      // The pressed state must be added first: a StateListDrawable uses the first matching state
      // set, and the empty set added next matches every state, so in reverse order the pressed
      // image would never show.
      drawable.addState(new int[]{android.R.attr.state_pressed}, designOrColor(pressed));
      drawable.addState(new int[]{}, designOrColor(normal));
      return drawable;
   }

   /**
    * The image "<type name>_<id>_<suffix>" (e.g. artist_12_ab), local first; an AsyncImageView
    * without a local copy loads it from the schedule images server.
    */
   public void setThumbnailImage(ImageView view, int baseType, int objectId, String photoSuffix) {
      if (view == null) return;
      if (photoSuffix == null || photoSuffix.isEmpty()) {
         view.setImageDrawable(null);
         return;
      }
      // Locale.US keeps the id in ASCII digits whatever the device locale.
      final String name = String.format(Locale.US, "%s_%d_%s", GOUtils.getNameForType(baseType), objectId, photoSuffix);
      final Drawable local = getImageDrawable(name);
      // Only an AsyncImageView can fetch remotely; a plain ImageView with no local copy is given
      // null, which clears it.
      if (local == null && view instanceof AsyncImageView) {
         ((AsyncImageView) view).setUrl(String.format(Locale.US, GOWebServiceUtils.S3_IMAGE_SCHEDULE, name));
      } else {
         view.setImageDrawable(local);
      }
   }

   private Drawable designOrColor(String name) {
      final Drawable design = getDesignDrawable(name);
      // With no design image the name is read as a colour name; what getColor returns for an
      // unknown name is decided by GOColorManager.
      return design != null ? design : new ColorDrawable(GOColorManager.from(context).getColor(name));
   }

   /**
    * Synchronized because the cache is a plain HashMap shared by all callers.
    */
   private synchronized Drawable getDrawable(String folder, String name) {
      if (name == null) return null;
      final String key = folder + "/" + name;
      // containsKey rather than get() != null, so a remembered miss (stored as null) returns null
      // without touching the disk again.
      if (cache.containsKey(key)) {
         final Drawable.ConstantState state = cache.get(key);
         // Each hit builds a new Drawable from the shared constant state.
         return state != null ? state.newDrawable(context.getResources()) : null;
      }
      final Drawable drawable = load(folder, name);
      final Drawable.ConstantState state = drawable != null ? drawable.getConstantState() : null;
      // A miss is cached as null; a loaded drawable without a constant state is not cached and is
      // loaded again on the next call.
      if (drawable == null || state != null) cache.put(key, state);
      return drawable;
   }

   private Drawable load(String folder, String name) {
      // Files are looked up as resourcesPath/folder/name.extension, e.g. Design/logo.png.
      final File dir = new File(GOFileUtils.getResourcesPath(context), folder);
      for (String extension : EXTENSIONS) {
         final File file = new File(dir, name + "." + extension);
         // A file that exists but does not decode is skipped, and the next extension is tried.
         if (file.isFile()) {
            final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) return new BitmapDrawable(context.getResources(), bitmap);
         }
      }
      // getIdentifier returns 0 when the package has no drawable of that name; this fallback
      // ignores folder, so Design and Images share one packaged namespace.
      final int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
      return id != 0 ? context.getResources().getDrawable(id) : null;
   }

   @Override
   public synchronized void flush(Context context) {
      // Later lookups go back to disk; drawables already handed out keep the bitmaps they were
      // built with.
      cache.clear();
   }
}
