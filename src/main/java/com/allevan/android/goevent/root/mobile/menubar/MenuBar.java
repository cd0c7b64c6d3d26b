/*
 * Replaces the activity's action bar content with a horizontal bar of three slots, the centre one
 * stretching between the two buttons. The constructor installs the bar and fills the slots. The
 * setters can then swap one slot's content at any time, and resetCenterView puts back a bold
 * app-name label.
 */
package com.allevan.android.goevent.root.mobile.menubar;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.optimus.optimusalive2011.R;

/**
 * The action bar as a left button, a centre view (the app name by default) and a right button.
 */
public class MenuBar {

   private final Activity activity;
   private final FrameLayout left;
   private final FrameLayout center;
   private final FrameLayout right;
   private View customLeftButton;

   public MenuBar(Activity activity, View leftButton, View rightButton) {
      this.activity = activity;
      LinearLayout bar = new LinearLayout(activity);
      bar.setGravity(Gravity.CENTER_VERTICAL);
      left = new FrameLayout(activity);
      center = new FrameLayout(activity);
      right = new FrameLayout(activity);
      bar.addView(left, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
      // Width 0 with weight 1 gives the centre all the width the two side slots leave.
      bar.addView(center, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
      bar.addView(right, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

      ActionBar actionBar = activity.getActionBar();
      // Only the custom view is shown; the title and home display options are switched off.
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      actionBar.setCustomView(bar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

      setCustomLeftButton(leftButton);
      setCustomRightButton(rightButton);
      resetCenterView();
   }

   /**
    * Empties the slot, then adds the view. It first removes the view from any former parent, since
    * a view can have only one. A null view leaves the slot empty.
    */
   private static void put(FrameLayout slot, View view) {
      slot.removeAllViews();
      if (view != null) {
         if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
         }
         slot.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
      }
   }

   public View getCustomLeftButton() {
      return customLeftButton;
   }

   /**
    * Only the left button is remembered, for getCustomLeftButton.
    */
   public void setCustomLeftButton(View button) {
      customLeftButton = button;
      put(left, button);
   }

   public void setCustomRightButton(View button) {
      put(right, button);
   }

   public void setCenterView(View view) {
      put(center, view);
   }

   public void resetCenterView() {
      TextView logo = new TextView(activity);
      logo.setText(R.string.app_name);
      logo.setTypeface(Typeface.DEFAULT_BOLD);
      logo.setGravity(Gravity.CENTER);
      setCenterView(logo);
   }
}
