/*
 * A plain View whose ItemView hooks are empty, so binding an item never changes it. It fits any
 * row that is only blank space.
 */
package com.allevan.android.goevent.goframework.widget.detail.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

/** Root of the padding and separator rows, which show no content. */
public class GOSpacerItemView extends View implements ItemView {

   public GOSpacerItemView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public void prepareItemView() {
   }

   @Override
   public void setObject(Item item) {
   }
}
