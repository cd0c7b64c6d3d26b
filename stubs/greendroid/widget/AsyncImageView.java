// Stand-in for the GreenDroid library, which is not served here.
package greendroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** ImageView showing a default drawable until the bitmap at its URL is loaded off the main thread. */
public class AsyncImageView extends ImageView {

   private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);

   private Drawable mDefaultDrawable;
   private String mUrl;
   private boolean mLoaded;

   public AsyncImageView(Context context) {
      super(context);
   }

   public AsyncImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public void setDefaultImageDrawable(Drawable drawable) {
      mDefaultDrawable = drawable;
      if (!mLoaded) setImageDrawable(drawable);
   }

   public void setUrl(final String url) {
      if (mLoaded && url != null && url.equals(mUrl)) return;
      mUrl = url;
      mLoaded = false;
      setImageDrawable(mDefaultDrawable);
      if (url == null || url.isEmpty()) return;
      // Downloads afresh on every new URL and never consults ImageCache, unlike GreenDroid's view,
      // which loads through its shared image cache; a failed download just keeps the default
      // drawable.
      LOADER.execute(() -> {
         final Bitmap bitmap = download(url);
         if (bitmap == null) return;
         post(() -> {
            if (!url.equals(mUrl)) return;
            mLoaded = true;
            setImageBitmap(bitmap);
         });
      });
   }

   private static Bitmap download(String url) {
      HttpURLConnection connection = null;
      try {
         connection = (HttpURLConnection) new URL(url).openConnection();
         try (InputStream in = connection.getInputStream()) {
            return BitmapFactory.decodeStream(in);
         }
      } catch (Exception e) {
         return null;
      } finally {
         if (connection != null) connection.disconnect();
      }
   }
}
