/*
 * Draws a bar split at a fraction of its padded width, with the left part in progressPaint and the
 * right part in unprogressPaint. Each setter invalidates, so the next onDraw uses the new colour
 * or fraction.
 */
package com.allevan.android.goevent.gcframework.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A flat horizontal progress bar: the done part in one colour, the rest in another. */
public class ProgressLinearView extends View {

   private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
   private final Paint unprogressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
   private float progress;

   public ProgressLinearView(Context context) {
      this(context, null);
   }

   public ProgressLinearView(Context context, AttributeSet attrs) {
      super(context, attrs);
      progressPaint.setColor(0xFFFFFFFF);
      // The defaults are opaque white for the done part and white with alpha 0x40, about 25%, for
      // the rest.
      unprogressPaint.setColor(0x40FFFFFF);
   }

   public void setProgressPaintColor(int color) {
      progressPaint.setColor(color);
      invalidate();
   }

   public void setUnprogressPaintColor(int color) {
      unprogressPaint.setColor(color);
      invalidate();
   }

   /** From 0 (nothing done) to 1 (all done). */
   public void setProgress(float progress) {
      // Out-of-range values are clamped, so 1.5 draws as full and -0.2 as empty.
      this.progress = Math.max(0f, Math.min(1f, progress));
      invalidate();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      final int left = getPaddingLeft(), top = getPaddingTop();
      final int right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
      // With width 200, padding 10 on each side and progress 0.25, the split is 10 + 180 * 0.25 =
      // 55.
      final float split = left + (right - left) * progress;
      canvas.drawRect(split, top, right, bottom, unprogressPaint);
      canvas.drawRect(left, top, split, bottom, progressPaint);
   }
}
