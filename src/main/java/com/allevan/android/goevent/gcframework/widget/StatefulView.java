/*
 * A state panel that replaces a list while it has nothing to show, built in code as a vertical,
 * centred stack of image, spinner, title and subtitle. Texts and images are stored per state, and
 * every setter calls render(), which picks what the current state shows. Setters can therefore be
 * called in any order.
 */
package com.allevan.android.goevent.gcframework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;

/**
 * Stands in for a list while it has nothing to show. States: 666 content (this view is hidden),
 * 667 empty, 668 error, 669 loading. The texts and design images may be set before or after the
 * state.
 */
public class StatefulView extends LinearLayout {

   /**
    * The four children are added in this order in the constructor, so they stack top to bottom as
    * image, spinner, title, subtitle.
    */
   private final ImageView image;
   private final ProgressBar progress;
   private final TextView title;
   private final TextView subtitle;
   /**
    * Starts at 666 (content), so the panel is hidden until a caller picks another state.
    */
   private int state = 666;
   /**
    * Each text is kept for its own state, so setting the error title while showing empty changes
    * nothing on screen until the state becomes 668.
    */
   private String emptyTitle, emptySubtitle, errorTitle, errorSubtitle, loadingText;
   private String emptyImage, errorImage;

   public StatefulView(Context context, AttributeSet attrs) {
      super(context, attrs);
      setOrientation(VERTICAL);
      setGravity(Gravity.CENTER);
      // 24 dp turned into pixels and rounded, e.g. density 2.0 gives 48 px on every side.
      final int pad = Math.round(24 * getResources().getDisplayMetrics().density);
      setPadding(pad, pad, pad, pad);
      final GOColorManager colors = GOColorManager.from(context);
      image = new ImageView(context);
      progress = new ProgressBar(context);
      title = new TextView(context);
      title.setTextSize(17);
      title.setTextColor(colors.getColor("text"));
      title.setGravity(Gravity.CENTER);
      subtitle = new TextView(context);
      subtitle.setTextSize(14);
      subtitle.setTextColor(colors.getColor("text_hint"));
      subtitle.setGravity(Gravity.CENTER);
      addView(image);
      addView(progress);
      addView(title);
      addView(subtitle);
      // Hides the panel and runs render() once, so every child starts in the visibility that state
      // 666 implies.
      setState(666);
   }

   public void setState(int state) {
      this.state = state;
      // Any value other than 666 makes the panel visible; a value outside 666–669 shows it with
      // every child hidden.
      setVisibility(state == 666 ? GONE : VISIBLE);
      render();
   }

   public void setEmptyTitle(String text) {
      emptyTitle = text;
      render();
   }

   public void setEmptySubtitle(String text) {
      emptySubtitle = text;
      render();
   }

   public void setErrorTitle(String text) {
      errorTitle = text;
      render();
   }

   public void setErrorSubtitle(String text) {
      errorSubtitle = text;
      render();
   }

   public void setLoadingText(String text) {
      loadingText = text;
      render();
   }

   /** The design image of the empty and error states; null for none. */
   public void setImageResources(String imageName) {
      emptyImage = imageName;
      errorImage = imageName;
      render();
   }

   public void setEmptyImageResource(String imageName) {
      emptyImage = imageName;
      render();
   }

   private void render() {
      // Only the empty and error states have an image, so loading and content always hide it.
      final String imageName = state == 667 ? emptyImage : state == 668 ? errorImage : null;
      // The drawable is looked up by design name on every render, so a new state or name always
      // gets a fresh lookup.
      image.setImageDrawable(imageName == null ? null : GOImageManager.from(getContext()).getDesignDrawable(imageName));
      image.setVisibility(imageName == null ? GONE : VISIBLE);
      progress.setVisibility(state == 669 ? VISIBLE : GONE);
      // In the loading state the title row shows loadingText under the spinner, and no subtitle is
      // shown.
      show(title, state == 667 ? emptyTitle : state == 668 ? errorTitle : state == 669 ? loadingText : null);
      show(subtitle, state == 667 ? emptySubtitle : state == 668 ? errorSubtitle : null);
   }

   private static void show(TextView view, String text) {
      view.setText(text);
      // Null and "" both hide the row, so an unset or blank text takes no space.
      view.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
   }
}
