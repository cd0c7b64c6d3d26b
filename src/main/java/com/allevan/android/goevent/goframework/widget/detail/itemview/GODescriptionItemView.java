/*
 * Shows a DescriptionItem's text parsed as HTML; a null text clears the view instead of being
 * parsed, and prepareItemView needs no setup.
 */
package com.allevan.android.goevent.goframework.widget.detail.itemview;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import greendroid.widget.item.DescriptionItem;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

/** Root of the description, title and photo credit rows: the item's text, read as HTML. */
public class GODescriptionItemView extends TextView implements ItemView {

   public GODescriptionItemView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public void prepareItemView() {
   }

   @Override
   public void setObject(Item item) {
      // Any item bound here must be a DescriptionItem.
      final String text = ((DescriptionItem) item).text;
      setText(text == null ? null : Html.fromHtml(text));
   }
}
