/*
 * Builds a list row entirely in code and exposes setters that restyle or fill it. The constructor
 * stacks the header, divider and row vertically. It fills the row with the tag bar, the image
 * frame and a weighted text column, then applies the large size and a one-line subtitle. Optional
 * texts hide when empty, so rows collapse to what is set; subclasses add views through row.
 */
package com.allevan.android.goevent.goframework.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;

import greendroid.widget.AsyncImageView;

/**
 * List row built in code: an optional header, a divider, then a row of tag bar, thumbnail (with an
 * optional overlay) and up to three lines of text.
 */
public class GOListViewCell extends LinearLayout {

   public enum CellSize { Large, Small }

   /**
    * Children of row, in order: tag bar at index 0, image frame at 1, text column at 2; the
    * accessorized subclass inserts at index 1 based on this order.
    */
   protected final LinearLayout row;
   private final TextView header;
   private final View divider;
   private final View tagBar;
   private final FrameLayout imageFrame;
   private final AsyncImageView imageView;
   private final ImageView overlayView;
   private final TextView title;
   private final TextView subtitle;
   private final TextView subtitle2;

   public GOListViewCell(Context context) {
      super(context);
      setOrientation(VERTICAL);
      final GOColorManager colors = GOColorManager.from(context);
      // A state-list drawable, so the cell changes colour while pressed.
      setBackground(colors.getStateListColorDrawable("transparent", "list_cell_pressed"));

      header = newText(context, 13, colors.getColor("text"));
      header.setTypeface(Typeface.DEFAULT_BOLD);
      header.setBackgroundColor(colors.getColor("black_75"));
      header.setPadding(dp(12), dp(4), dp(12), dp(4));
      // Hidden until setHeader gets non-empty text.
      header.setVisibility(GONE);
      addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

      divider = new View(context);
      divider.setBackgroundColor(0x33FFFFFF);
      // One pixel high, not 1 dp.
      addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));

      row = new LinearLayout(context);
      row.setGravity(Gravity.CENTER_VERTICAL);
      addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

      tagBar = new View(context);
      tagBar.setVisibility(GONE);
      // 4 dp wide and as tall as the row; hidden until setTagBarEnabled(true).
      row.addView(tagBar, new LayoutParams(dp(4), LayoutParams.MATCH_PARENT));

      imageFrame = new FrameLayout(context);
      imageView = new AsyncImageView(context);
      imageFrame.addView(imageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      overlayView = new ImageView(context);
      imageFrame.addView(overlayView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
      // Added without layout params, so the row supplies default LinearLayout params, which
      // setSize then casts and sizes.
      row.addView(imageFrame);

      final LinearLayout texts = new LinearLayout(context);
      texts.setOrientation(VERTICAL);
      texts.setPadding(dp(12), dp(8), dp(12), dp(8));
      title = newText(context, 16, colors.getColor("list_cell_title"));
      title.setMaxLines(2);
      subtitle = newText(context, 13, colors.getColor("text_hint"));
      subtitle2 = newText(context, 12, colors.getColor("text_hint"));
      texts.addView(title);
      texts.addView(subtitle);
      texts.addView(subtitle2);
      // Width 0 with weight 1 lets the text column take whatever the tag bar and image leave.
      row.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

      // Runs last, once imageFrame already has its layout params to cast.
      setSize(CellSize.Large);
      setSubtitleLineCount(1);
   }

   private TextView newText(Context context, int sp, int color) {
      final TextView text = new TextView(context);
      text.setTextSize(sp);
      text.setTextColor(color);
      text.setEllipsize(TextUtils.TruncateAt.END);
      return text;
   }

   protected int dp(int value) {
      // Rounded to whole pixels: 12 dp at density 1.5 is 18 px.
      return Math.round(value * getResources().getDisplayMetrics().density);
   }

   public void setSize(CellSize size) {
      final boolean large = size == CellSize.Large;
      // Large gives an 80 dp minimum height, a 96x64 dp image and a 17 sp title; Small gives 56
      // dp, 44x44 dp and 15 sp; the 12 dp left margin is the same for both.
      row.setMinimumHeight(dp(large ? 80 : 56));
      final LayoutParams lp = (LayoutParams) imageFrame.getLayoutParams();
      lp.width = dp(large ? 96 : 44);
      lp.height = dp(large ? 64 : 44);
      lp.leftMargin = dp(12);
      imageFrame.setLayoutParams(lp);
      title.setTextSize(large ? 17 : 15);
   }

   public void setTagBarEnabled(boolean enabled) {
      tagBar.setVisibility(enabled ? VISIBLE : GONE);
   }

   public void setTagBarColor(int color) {
      tagBar.setBackgroundColor(color);
   }

   /** Leaves room on the right for a fast-scroll index. */
   public void setHasIndex(boolean hasIndex) {
      row.setPadding(0, 0, hasIndex ? dp(24) : 0, 0);
   }

   public void setSubtitleLineCount(int lines) {
      subtitle.setMaxLines(lines);
   }

   public void setDividerVisible(boolean visible) {
      // INVISIBLE rather than GONE keeps the line's 1 px, so cells with and without it stay the
      // same height.
      divider.setVisibility(visible ? VISIBLE : INVISIBLE);
   }

   public void setListSeparatorColor(int color) {
      divider.setBackgroundColor(color);
   }

   /**
    * Takes a Drawable despite its name and replaces the pressed-state background set in the
    * constructor.
    */
   public void setBackgroundColor(Drawable background) {
      setBackground(background);
   }

   public void setHeader(CharSequence text) {
      setText(header, text);
   }

   public void setTitle(CharSequence text) {
      // Unlike the other texts, the title stays visible when empty.
      title.setText(text);
   }

   public void setSubtitle(CharSequence text) {
      setText(subtitle, text);
   }

   public void setSubtitle2(CharSequence text) {
      setText(subtitle2, text);
   }

   private static void setText(TextView view, CharSequence text) {
      view.setText(text);
      // Empty or null text hides the view, so the cell shrinks instead of keeping a blank line.
      view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
   }

   public void setTitleColor(ColorStateList colors) {
      title.setTextColor(colors);
   }

   public void setSubtitleColor(ColorStateList colors) {
      subtitle.setTextColor(colors);
      subtitle2.setTextColor(colors);
   }

   public TextView getHeader() {
      return header;
   }

   public TextView getTitleView() {
      return title;
   }

   public TextView getSubtitle() {
      return subtitle;
   }

   /** The thumbnail; asking for it shows the image area again after hideImageView. */
   public AsyncImageView getImageView() {
      imageFrame.setVisibility(VISIBLE);
      return imageView;
   }

   public void hideImageView() {
      imageFrame.setVisibility(GONE);
   }

   /** A design image drawn over the thumbnail, or none for null. */
   public void setImageViewOverlayName(String imageName) {
      // Null clears any overlay left from an earlier bind.
      overlayView.setImageDrawable(imageName == null ? null : GOImageManager.from(getContext()).getDesignDrawable(imageName));
   }
}
