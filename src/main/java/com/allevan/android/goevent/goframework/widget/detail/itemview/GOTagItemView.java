/*
 * Binds a GOTagItem to its row. The tag's colour fills the tag_bar child and its title goes into
 * the text child. Nothing is prepared ahead, so every bind sets both again.
 */
package com.allevan.android.goevent.goframework.widget.detail.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.goframework.widget.detail.item.GOTagItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import pt.optimus.optimusalive2011.R;

/** Root of details_tag_list_item: the tag's colour and title. */
public class GOTagItemView extends LinearLayout implements ItemView {

   public GOTagItemView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public void prepareItemView() {
   }

   @Override
   public void setObject(Item object) {
      // Any other Item type fails this cast with a ClassCastException, so only GOTagItem rows may
      // be bound to this view.
      final GOTagItem item = (GOTagItem) object;
      findViewById(R.id.tag_bar).setBackgroundColor(item.getTagColor());
      ((TextView) findViewById(R.id.text)).setText(item.getTagTitle());
   }
}
