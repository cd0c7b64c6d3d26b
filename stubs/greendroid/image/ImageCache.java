// Stand-in for the GreenDroid library, which is not served here.
package greendroid.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

/** App-wide bitmap cache by key. */
public class ImageCache {

   private static ImageCache sInstance;
   /**
    * Holds strong references, unlike GreenDroid's soft-referenced cache, so only flush frees
    * bitmaps.
    */
   private final HashMap<String, Bitmap> mBitmaps = new HashMap<>();

   public static synchronized ImageCache from(Context context) {
      if (sInstance == null) sInstance = new ImageCache();
      return sInstance;
   }

   public synchronized Bitmap get(String key) {
      return mBitmaps.get(key);
   }

   public synchronized void put(String key, Bitmap bitmap) {
      mBitmaps.put(key, bitmap);
   }

   public synchronized void flush() {
      mBitmaps.clear();
   }
}
