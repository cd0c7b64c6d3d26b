/*
 * Keeps two optional colour filters and applies one to the text paint and the compound drawables
 * whenever the enabled or pressed state changes. Disabled takes priority over pressed, and when
 * the view is in neither state the filter is cleared.
 */
package com.allevan.android.goevent.gcframework.view;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/** A text view (text and compound images) darkened by a colour filter while pressed or disabled. */
public class AutoColorTextView extends TextView {

   private ColorFilter pressedFilter;
   private ColorFilter disabledFilter;

   public AutoColorTextView(Context context) {
      super(context);
   }

   public AutoColorTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public void setPressedColorFilter(ColorFilter filter) {
      pressedFilter = filter;
      // The filter is applied at once, so one set while the view is already pressed shows without
      // waiting for a state change.
      applyFilter();
   }

   public void setDisabledColorFilter(ColorFilter filter) {
      disabledFilter = filter;
      applyFilter();
   }

   /** Enables or disables the view, with the disabled filter when off. */
   public void activate(boolean active) {
      setEnabled(active);
      applyFilter();
   }

   @Override
   protected void drawableStateChanged() {
      super.drawableStateChanged();
      // Runs on every drawable-state change, which is how presses reach applyFilter.
      applyFilter();
   }

   private void applyFilter() {
      if (getPaint() == null) return;
      final ColorFilter filter = !isEnabled() ? disabledFilter : isPressed() ? pressedFilter : null;
      getPaint().setColorFilter(filter);
      // getCompoundDrawables returns the left, top, right and bottom drawables, with null for
      // sides that are not set.
      for (Drawable drawable : getCompoundDrawables()) {
         if (drawable != null) drawable.setColorFilter(filter);
      }
      invalidate();
   }
}
