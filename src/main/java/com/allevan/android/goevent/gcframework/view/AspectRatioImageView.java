/*
 * Measures an ImageView so that its height follows its width by the drawable's aspect ratio.
 */
package com.allevan.android.goevent.gcframework.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Takes the width it is given and a height that keeps its image's proportions. */
public class AspectRatioImageView extends ImageView {

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      final Drawable d = getDrawable();
      // Without a drawable, or without an intrinsic size, ImageView's own measuring is used.
      if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         return;
      }
      final int width = MeasureSpec.getSize(widthMeasureSpec);
      // Uses integer maths: width 1080 with a 400x300 image gives 1080 * 300 / 400 = 810. The
      // height spec is ignored.
      setMeasuredDimension(width, width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
   }
}
