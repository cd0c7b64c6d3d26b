/*
 * A padded text segment that draws a strip in its current text colour along its bottom edge while
 * selected. Its setTextSize is redirected to pixel units.
 */
package com.allevan.android.goevent.gcframework.widget.segmented;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

/** One segment button: a text that is underlined in its text colour while selected. */
public class GCSegmentedViewItem extends TextView {

   /**
    * One Paint is reused for every draw; its colour is set just before drawing so it follows the
    * text colour in use.
    */
   private final Paint underline = new Paint();

   public GCSegmentedViewItem(Context context) {
      super(context);
      // 8 dp of padding on each side, e.g. 16 px at density 2.0.
      final int pad = Math.round(8 * getResources().getDisplayMetrics().density);
      setPadding(pad, pad, pad, pad);
   }

   /** The size is in pixels: callers pass getDimensionPixelSize values. */
   @Override
   public void setTextSize(float size) {
      super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
   }

   @Override
   protected void onDraw(Canvas canvas) {
      // The strip is drawn after the text, so it sits on top of anything in the bottom pixels.
      super.onDraw(canvas);
      if (isSelected()) {
         underline.setColor(getCurrentTextColor());
         // The strip is 3 dp tall and full width, e.g. at density 2.0 with height 100 it fills y
         // 94 to 100.
         canvas.drawRect(0, getHeight() - 3 * getResources().getDisplayMetrics().density, getWidth(), getHeight(), underline);
      }
   }
}
