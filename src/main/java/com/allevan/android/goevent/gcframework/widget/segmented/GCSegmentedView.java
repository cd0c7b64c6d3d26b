/*
 * A horizontal bar of equal-width text segments in which exactly one is selected. Each segment's
 * view id is the caller's id, so a click selects that segment by reading the id back. The first id
 * starts selected.
 */
package com.allevan.android.goevent.gcframework.widget.segmented;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/** A bar of segments put on top of a fragment's view; a segment's view id is its goevent id. */
public class GCSegmentedView extends LinearLayout {

   /**
    * ids and titles are parallel: segment i gets ids[i] and titles[i], so titles needs at least
    * ids.length entries.
    */
   public GCSegmentedView(Context context, int[] ids, String[] titles) {
      super(context);
      for (int i = 0; i < ids.length; i++) {
         final GCSegmentedViewItem item = new GCSegmentedViewItem(context);
         item.setId(ids[i]);
         item.setText(titles[i]);
         item.setGravity(Gravity.CENTER);
         item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               // The click reads the id back from the clicked view, which is why setId above must
               // be the caller's id.
               selectSegment(v.getId());
            }
         });
         // Width 0 with weight 1 gives every segment an equal share of the bar's width.
         addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
      }
      // With no ids, nothing is selected and the bar is empty.
      if (ids.length > 0) selectSegment(ids[0]);
   }

   /** Adds the bar as the first child of the content view, which must be a ViewGroup. */
   public void inject(View content) {
      ((ViewGroup) content).addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
   }

   public void selectSegment(int id) {
      // Every child is set, so the previous selection is cleared. An id that matches no child
      // deselects all, and duplicate ids select every match.
      for (int i = 0; i < getChildCount(); i++) {
         getChildAt(i).setSelected(getChildAt(i).getId() == id);
      }
   }
}
