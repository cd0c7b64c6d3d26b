/*
 * Fills a button row from a GOButtonItem. prepareItemView gives the button a pressed-state
 * background from GOColorManager. setObject sets the text, an auto-coloured design image and the
 * item's click listener.
 */
package com.allevan.android.goevent.goframework.widget.detail.itemview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.widget.detail.item.GOButtonItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import pt.optimus.optimusalive2011.R;

/** Root of details_button_list_item: a coloured button with an optional design image. */
public class GOButtonItemView extends LinearLayout implements ItemView {

   public GOButtonItemView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public void prepareItemView() {
      findViewById(R.id.button).setBackground(GOColorManager.from(getContext())
            .getStateListColorDrawable("button_background", "button_background_pressed"));
   }

   @Override
   public void setObject(Item object) {
      // The item must be a GOButtonItem; any other Item fails this cast.
      final GOButtonItem item = (GOButtonItem) object;
      ((TextView) findViewById(R.id.text)).setText(item.getText());
      final Drawable image = GOImageManager.from(getContext()).getDesignAutocoloredDrawable(item.getImageName());
      final ImageView imageView = findViewById(R.id.image);
      imageView.setImageDrawable(image);
      // The image view is hidden when no drawable comes back, leaving the text on its own.
      imageView.setVisibility(image == null ? View.GONE : View.VISIBLE);
      // The listener goes on the inner button, not on this row.
      findViewById(R.id.button).setOnClickListener(item.getOnClickListener());
   }
}
