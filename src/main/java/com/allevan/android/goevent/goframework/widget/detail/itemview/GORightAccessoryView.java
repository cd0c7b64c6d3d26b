/*
 * Two stacked TextViews right-aligned in a vertical layout: a small, hint-coloured first line over
 * a larger, bold second line in the title colour, each set on its own by its setter.
 */
package com.allevan.android.goevent.goframework.widget.detail.itemview;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.goframework.manager.GOColorManager;

/** Two right-aligned lines (a date over a time) shown at the right of a list cell. */
public class GORightAccessoryView extends LinearLayout {

   private final TextView line1;
   private final TextView line2;

   public GORightAccessoryView(Context context) {
      super(context);
      setOrientation(VERTICAL);
      // Aligns both lines to the right edge, so lines of different widths end at the same place.
      setGravity(Gravity.RIGHT);
      final GOColorManager colors = GOColorManager.from(context);
      line1 = new TextView(context);
      line1.setTextSize(12);
      line1.setTextColor(colors.getColor("text_hint"));
      line2 = new TextView(context);
      line2.setTextSize(15);
      line2.setTypeface(Typeface.DEFAULT_BOLD);
      line2.setTextColor(colors.getColor("list_cell_title"));
      addView(line1);
      addView(line2);
   }

   /**
    * Null or empty text leaves an empty line; the view itself is never hidden.
    */
   public void setLine1(String text) {
      line1.setText(text);
   }

   public void setLine2(String text) {
      line2.setText(text);
   }
}
