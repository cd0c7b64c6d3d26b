/*
 * Hands an image from one screen to the next through the static field screen. copyCurrentScreen
 * draws the window into a bitmap one eighth of its size, and executeBlurAsyncTask blurs that
 * bitmap in the background and sets it as a view's background. The copy must be taken first, and
 * each copy is used once.
 */
package com.allevan.android.goevent.gcframework.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;

/**
 * Keeps a small copy of the current screen for the next one, which shows it blurred behind itself.
 */
public class GCBlurEffectUtils {

   private static final int SCALE = 8;
   private static Bitmap screen;

   public static void copyCurrentScreen(Activity activity) {
      final View root = activity.getWindow().getDecorView();
      // Before layout the window has no size, so nothing is kept and any older copy stays.
      if (root.getWidth() == 0 || root.getHeight() == 0) return;
      // At 1/8 scale a 1080x1920 window gives a 135x240 bitmap; Math.max keeps at least one pixel
      // on each side.
      final Bitmap copy = Bitmap.createBitmap(Math.max(1, root.getWidth() / SCALE), Math.max(1, root.getHeight() / SCALE),
            Bitmap.Config.ARGB_8888);
      final Canvas canvas = new Canvas(copy);
      canvas.scale(1f / SCALE, 1f / SCALE);
      root.draw(canvas);
      screen = copy;
   }

   /** Blurs the kept copy off the main thread and sets it as the view's background; uses it once. */
   public static void executeBlurAsyncTask(final View view) {
      final Bitmap source = screen;
      // Clearing the field first means a second call finds nothing and returns without work.
      screen = null;
      if (source == null) return;
      new AsyncTask<Void, Void, Bitmap>() {
         @Override
         protected Bitmap doInBackground(Void... params) {
            return blur(source);
         }

         @Override
         protected void onPostExecute(Bitmap blurred) {
            GCViewUtils.setBackground(view, new BitmapDrawable(view.getResources(), blurred));
         }
      }.execute();
   }

   /** Three passes of a 3x3 box average. */
   private static Bitmap blur(Bitmap source) {
      final int w = source.getWidth(), h = source.getHeight();
      int[] in = new int[w * h], out = new int[w * h];
      source.getPixels(in, 0, w, 0, 0, w, h);
      for (int pass = 0; pass < 3; pass++) {
         for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
               int r = 0, g = 0, b = 0, n = 0;
               // Neighbours outside the image are left out, so a corner pixel averages 4 pixels,
               // an edge pixel 6 and an inner pixel 9.
               for (int yy = Math.max(0, y - 1); yy <= Math.min(h - 1, y + 1); yy++) {
                  for (int xx = Math.max(0, x - 1); xx <= Math.min(w - 1, x + 1); xx++) {
                     final int c = in[yy * w + xx];
                     r += (c >> 16) & 0xff;
                     g += (c >> 8) & 0xff;
                     b += c & 0xff;
                     n++;
                  }
               }
               // Alpha is forced to opaque, and the source's own alpha is dropped.
               out[y * w + x] = 0xff000000 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
         }
         final int[] swap = in;
         in = out;
         out = swap;
      }
      // After the last swap, the finished pass sits in in, not in out.
      return Bitmap.createBitmap(in, w, h, Bitmap.Config.ARGB_8888);
   }
}
