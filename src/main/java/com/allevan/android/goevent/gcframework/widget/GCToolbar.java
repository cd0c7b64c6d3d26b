/*
 * Builds a right-aligned bar 48dp high. inject puts it at the top of a view group, then asks the
 * listener to fill it through addItem. Each item is a TextView whose id is the item id, and taps
 * are passed back with that id.
 */
package com.allevan.android.goevent.gcframework.widget;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;

/**
 * A bar of actions put on top of a fragment's view. The owner adds its items in
 * createToolbarOptions and hears the taps in onToolbarItemSelected.
 */
public class GCToolbar extends LinearLayout {

   public interface OnToolbarItemSelectedListener {
      void createToolbarOptions(GCToolbar toolbar);
      void onToolbarItemSelected(View v, int itemId);
   }

   private final OnToolbarItemSelectedListener listener;
   private final float density;

   public GCToolbar(Activity activity, OnToolbarItemSelectedListener listener) {
      super(activity);
      this.listener = listener;
      // Holds pixels per dp; dp() multiplies and rounds, so 12dp at density 1.5 is 18 pixels.
      density = getResources().getDisplayMetrics().density;
      setOrientation(HORIZONTAL);
      // RIGHT gravity packs the items at the bar's right end.
      setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
   }

   /** Puts the bar first in the root view (a ViewGroup) and asks the owner for its items. */
   public void inject(View root) {
      ((ViewGroup) root).addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
      // The owner is asked for items only once the bar is in place. A root that is not a ViewGroup
      // has already thrown ClassCastException.
      if (listener != null) listener.createToolbarOptions(this);
   }

   /**
    * An item: the design icon and the label in colorName, on pressedColorName while pressed.
    * The int argument is not used by this bar.
    */
   public void addItem(String iconName, final int itemId, String label, int unused, String pressedColorName, String colorName) {
      final GOColorManager colors = GOColorManager.from(getContext());
      final TextView item = new TextView(getContext());
      item.setId(itemId);
      item.setText(label);
      item.setContentDescription(label);
      item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      item.setGravity(Gravity.CENTER_VERTICAL);
      item.setPadding(dp(12), 0, dp(12), 0);
      if (colorName != null) item.setTextColor(colors.getColor(colorName));
      final Drawable icon = iconName == null ? null : GOImageManager.from(getContext()).getDesignDrawable(iconName);
      if (icon != null) {
         // mutate() keeps the tint off other users of the same image.
         final Drawable tinted = icon.mutate();
         // SRC_IN replaces the icon's colours with the label colour while keeping its shape. With
         // no colorName, the icon keeps its own colours.
         if (colorName != null) tinted.setColorFilter(colors.getColor(colorName), PorterDuff.Mode.SRC_IN);
         item.setCompoundDrawablesWithIntrinsicBounds(tinted, null, null, null);
         item.setCompoundDrawablePadding(dp(6));
      }
      GCViewUtils.setBackground(item, colors.getStateListColorDrawable("transparent", pressedColorName));
      item.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // With a null listener, taps on the items do nothing.
            if (listener != null) listener.onToolbarItemSelected(v, itemId);
         }
      });
      addView(item, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
   }

   private int dp(int value) {
      return Math.round(value * density);
   }
}
