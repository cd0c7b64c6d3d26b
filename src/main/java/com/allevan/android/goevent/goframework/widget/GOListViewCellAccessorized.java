/*
 * Adds two FrameLayout accessory slots to the parent's row and swaps one view into each on demand.
 * setAccessory clears the slot, detaches the view from any former parent and centres it
 * vertically.
 */
package com.allevan.android.goevent.goframework.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * GOListViewCell with a left accessory before the thumbnail and a right accessory after the
 * texts. Both are FrameLayouts: views added to them get FrameLayout.LayoutParams.
 */
public class GOListViewCellAccessorized extends GOListViewCell {

   private final FrameLayout leftAccessory;
   private final FrameLayout rightAccessory;

   public GOListViewCellAccessorized(Context context) {
      super(context);
      leftAccessory = new FrameLayout(context);
      leftAccessory.setPadding(dp(12), 0, 0, 0);
      // Index 1 places it after the tag bar and before the image frame; the right slot is appended
      // after the text column.
      row.addView(leftAccessory, 1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
      rightAccessory = new FrameLayout(context);
      rightAccessory.setPadding(0, 0, dp(12), 0);
      row.addView(rightAccessory, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
   }

   public ViewGroup getRightAccessoryLayout() {
      return rightAccessory;
   }

   public void setLeftAccessoryView(View view) {
      setAccessory(leftAccessory, view);
   }

   public void setRightAccessoryView(View view) {
      setAccessory(rightAccessory, view);
   }

   /** Replaces the accessory; the view is moved here from any other parent. */
   private static void setAccessory(FrameLayout container, View view) {
      // Binding the same view again does nothing, avoiding a needless remove and re-add.
      if (container.getChildCount() == 1 && container.getChildAt(0) == view) return;
      container.removeAllViews();
      if (view == null) return;
      // A view that still has a parent cannot be added to another ViewGroup, so it is detached
      // first.
      if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
      container.addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
   }
}
