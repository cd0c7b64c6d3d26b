/*
 * A horizontal bar that holds a scrolling row of tag chips and, optionally, a friends picker at
 * its right edge. The map screen passes a MapTagFormatter to initTagTagPicker, and TagPickerView
 * builds one chip per tag. A chip tap stores the chosen tag in the formatter and notifies the
 * FilterChangeListener so the map can redraw. The friends picker is created lazily:
 * setFriendFinderActivated(true) must come before initFriendFinderPicker, and its listener can
 * only be set after that.
 */
package com.allevan.android.goevent.modules.googlemap;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.allevan.android.goevent.goframework.tag.MapTagFormatter;
import com.allevan.android.goevent.modules.googlemap.friends.views.GoMapFriendsPickerView;

import java.util.List;

/** The bar above a map: the venue tag picker and, with the friends finder, the friends picker. */
public class GOMapFilterBarView extends LinearLayout {

   /**
    * Called after each tag pick, including a pick that clears the selection. The chosen tag is
    * read from the formatter, not passed in.
    */
   public interface FilterChangeListener {
      void onSelectTagFilter();
   }

   private final TagPickerView tagPickerView;
   private final HorizontalScrollView tagScroll;
   private GoMapFriendsPickerView friendsPickerView;
   private boolean friendFinderActivated;
   private FilterChangeListener filterChangeListener;

   public GOMapFilterBarView(Context context, AttributeSet attrs) {
      super(context, attrs);
      setOrientation(HORIZONTAL);
      // With right gravity and the scroll given width 0 and weight 1, the tag row takes all the
      // space left of the friends picker. The scroll stays hidden until a formatter with tags
      // arrives.
      setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
      setBackgroundColor(GOColorManager.from(context).getColor("application_general_background"));
      tagPickerView = new TagPickerView(context);
      tagScroll = new HorizontalScrollView(context);
      tagScroll.setHorizontalScrollBarEnabled(false);
      tagScroll.addView(tagPickerView);
      tagScroll.setVisibility(GONE);
      addView(tagScroll, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
   }

   /**
    * Only records the flag; nothing is added to the bar until initFriendFinderPicker.
    */
   public void setFriendFinderActivated(boolean activated) {
      friendFinderActivated = activated;
   }

   public void initFriendFinderPicker() {
      // The guard makes repeated calls harmless: at most one picker, added after the tag scroll so
      // it sits at the right.
      if (friendFinderActivated && friendsPickerView == null) {
         friendsPickerView = new GoMapFriendsPickerView(getContext());
         addView(friendsPickerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
      }
   }

   public void setFriendFinderPickerListener(GoMapFriendsPickerView.GoMapFriendsPickerViewListener listener) {
      // Silently ignored when the picker does not exist yet.
      if (friendsPickerView != null) friendsPickerView.setListener(listener);
   }

   /** Null until initFriendFinderPicker. */
   public GoMapFriendsPickerView getFriendsPickerView() {
      return friendsPickerView;
   }

   /**
    * Rebuilds the chips and hides the whole scroll when the list is empty, so 0 tags gives GONE
    * and 1 or more gives VISIBLE.
    */
   public void initTagTagPicker(MapTagFormatter tagFormatter) {
      tagPickerView.setTagFormatter(tagFormatter);
      tagScroll.setVisibility(tagFormatter.getTagList().isEmpty() ? GONE : VISIBLE);
   }

   public void setFilterChangeListener(FilterChangeListener listener) {
      filterChangeListener = listener;
   }

   public TagPickerView getTagPickerView() {
      return tagPickerView;
   }

   /** One chip per tag of the formatter's list; a tap picks a tag, a tap on the picked one shows all. */
   public class TagPickerView extends LinearLayout {

      private MapTagFormatter tagFormatter;
      /**
       * Index of the chosen chip in the formatter's tag list, or -1 for none.
       */
      private int selected = -1;

      TagPickerView(Context context) {
         super(context);
         setOrientation(HORIZONTAL);
      }

      /**
       * Replaces all chips, so it can be called again with a new formatter, and resets the
       * selection index to -1.
       */
      void setTagFormatter(MapTagFormatter tagFormatter) {
         this.tagFormatter = tagFormatter;
         removeAllViews();
         final GOColorManager colors = GOColorManager.from(getContext());
         // 12 dp converted to pixels for the screen density, for example 24 px at density 2. Half
         // of it spaces the icon from the text.
         final int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
         final List<GOTagManager.Tag> tags = tagFormatter.getTagList();
         for (int i = 0; i < tags.size(); i++) {
            final GOTagManager.Tag tag = tags.get(i);
            final int position = i;
            final TextView chip = new TextView(getContext());
            chip.setText(tag.title);
            chip.setGravity(Gravity.CENTER_VERTICAL);
            chip.setPadding(pad, pad, pad, pad);
            chip.setCompoundDrawablePadding(pad / 2);
            // Only venue tags get an icon left of the title, looked up by tag id and image suffix.
            if (tag instanceof GOTagManager.VenueTag) {
               final Drawable image = GOMarker.getTagDrawable(getContext(), tag.id, ((GOTagManager.VenueTag) tag).imageSuffix);
               chip.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
            }
            // Colours are state lists, so the chip's look follows the pressed and selected states,
            // and onItemClick only needs to set the selected flag.
            chip.setTextColor(colors.getColorStateList("tagpickercontainer_text", "tagpickercontainer_text_selected", "tagpickercontainer_text_selected"));
            GCViewUtils.setBackground(chip, colors.getStateListColorDrawable("transparent", "tagpickercontainer_background_pressed", "tagpickercontainer_background_pressed"));
            chip.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
                  // Tapping the chosen chip again passes -1 and clears the filter. For example,
                  // with selected at 2, tapping chip 2 gives -1 and tapping chip 3 gives 3.
                  onItemClick(selected == position ? -1 : position);
               }
            });
            addView(chip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
         }
         selected = -1;
      }

      /** Picks the tag at that position of the formatter's list (-1 or out of range: no tag) and reloads the map. */
      public void onItemClick(int position) {
         final List<GOTagManager.Tag> tags = tagFormatter != null ? tagFormatter.getTagList() : null;
         // Out-of-range positions and a missing formatter both fall back to -1; for example, 5
         // with 3 tags picks no tag.
         selected = tags != null && position >= 0 && position < tags.size() ? position : -1;
         if (tagFormatter != null) tagFormatter.setSelectedTag(selected >= 0 ? tags.get(selected) : null);
         // Child index equals list index because chips are added in list order and nothing else is
         // added to this view.
         for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == selected);
         }
         // The listener belongs to the outer bar, so it hears picks from chip taps and from direct
         // calls alike.
         if (filterChangeListener != null) filterChangeListener.onSelectTagFilter();
      }
   }
}
