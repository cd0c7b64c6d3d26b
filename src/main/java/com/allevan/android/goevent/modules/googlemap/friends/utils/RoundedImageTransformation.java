/*
 * A Picasso transformation that crops a bitmap to a circle as wide as its shorter side, keeping
 * the centre and leaving the corners transparent. key() returns a constant, so every instance
 * shares one cache identity for the same image.
 */
package com.allevan.android.goevent.modules.googlemap.friends.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/** Crops a picture to the circle of its centred square. */
public class RoundedImageTransformation implements Transformation {

   @Override
   public Bitmap transform(Bitmap source) {
      final int size = Math.min(source.getWidth(), source.getHeight());
      final Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      final BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      final Matrix matrix = new Matrix();
      // Shifts the shader so the centred square starts at the origin: for a 300×200 source, size
      // is 200 and the offset is (-50, 0), so 50 px are cut from each side.
      matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
      shader.setLocalMatrix(matrix);
      final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setShader(shader);
      new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
      // The source must not be used after this; only the new bitmap goes back to the caller.
      source.recycle();
      return result;
   }

   @Override
   public String key() {
      return "rounded";
   }
}
