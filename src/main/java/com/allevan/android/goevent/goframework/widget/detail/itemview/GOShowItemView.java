/*
 * Binds a GOShowItem to its row: the title, a subtitle joining time range, venue and tag titles, a
 * tag bar coloured from the tags, and a pin with click handling when a locate intent is present.
 */
package com.allevan.android.goevent.goframework.widget.detail.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.allevan.android.goevent.goframework.widget.detail.item.GOShowItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import pt.optimus.optimusalive2011.R;

/**
 * Root of details_show_list_item: the show's title (its day), hours, venue and tags. With a
 * locate intent, a pin shows and a tap opens it.
 */
public class GOShowItemView extends LinearLayout implements ItemView {

   public GOShowItemView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public void prepareItemView() {
      ((ImageView) findViewById(R.id.image)).setImageDrawable(GOImageManager.from(getContext()).getDesignDrawable("maps_default_pin"));
   }

   @Override
   public void setObject(Item object) {
      final GOShowItem item = (GOShowItem) object;
      final StringBuilder line = new StringBuilder();
      // Formatted only when a start time exists; the start date is passed as both start and end
      // date.
      if (item.startTime != null) {
         line.append(GCDateUtils.formatWith(getContext(), item.startDate, item.startTime, null, item.endTime, item.startDate));
      }
      if (item.venueTitle != null) {
         // Each part after the first is preceded by a middle dot, giving "time · venue · tag1 ·
         // tag2"; missing parts leave no stray separator.
         line.append(line.length() > 0 ? " \u00b7 " : "").append(item.venueTitle);
      }
      int color = 0;
      if (item.tags != null) {
         for (GOTagManager.Tag tag : item.tags) {
            line.append(line.length() > 0 ? " \u00b7 " : "").append(tag.title);
            // Keeps the first non-zero tag colour; with no coloured tag the bar gets 0, which is
            // fully transparent.
            color = color == 0 ? tag.color : color;
         }
      }
      ((TextView) findViewById(R.id.title)).setText(item.title);
      ((TextView) findViewById(R.id.subtitle)).setText(line);
      findViewById(R.id.tag_bar).setBackgroundColor(color);
      findViewById(R.id.image).setVisibility(item.locateIntent != null ? View.VISIBLE : View.GONE);
      setOnClickListener(item.locateIntent == null ? null : new OnClickListener() {
         @Override
         public void onClick(View v) {
            getContext().startActivity(item.locateIntent);
         }
      });
      // setOnClickListener(null) does not clear clickability, so it is reset here for recycled
      // rows without an intent.
      setClickable(item.locateIntent != null);
   }
}
