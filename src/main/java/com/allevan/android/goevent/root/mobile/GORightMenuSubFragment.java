/*
 * Base for the pages of the right menu's pager. It holds the page's StatefulView and an optional
 * empty zone, and implements the pager listener with no-op callbacks so each page overrides only
 * what it needs. Subclasses call dressStatefullView while creating their view, then load their
 * data in specificRefresh, which refresh runs only while the fragment has an activity. The
 * recommender's screen name is built here from a stored flag and is also used by the left menu.
 */
package com.allevan.android.goevent.root.mobile;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.gcframework.util.GCSingleClickListener;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.util.GOUtils;

import pt.optimus.optimusalive2011.R;

/**
 * A page of the right menu's pager: its stateful view and the zone shown when the list is empty.
 */
public abstract class GORightMenuSubFragment extends Fragment implements ViewPager.OnPageChangeListener {

   protected StatefulView statefullView;
   protected ViewGroup mEmptyOrOneLayout;

   /** Opens the music recommender as a modal: its results once it has some, else its welcome. */
   protected View.OnClickListener mOnClickMusicrecommender = new GCSingleClickListener() {
      @Override
      public void onSingleClick(View v) {
         // Resolved on each click, so the stored flag decides between the two screens at that
         // moment. When fragmentClass gives null, nothing starts.
         Class<? extends GOFragment> screen = FeatureHelper.fragmentClass(recommenderClassName(getActivity()));
         if (screen != null) {
            startActivity(FeatureHelper.createModalFragmentActivity(getActivity(), screen));
         }
      }
   };

   /**
    * The preference flag defaults to false: when it is set the name ends in
    * MusicRecommenderResultsFragment, otherwise in MusicRecommenderWelcomeFragment.
    */
   static String recommenderClassName(Context context) {
      boolean hasResults = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE)
            .getBoolean(GOUtils.getMusicRecommenderHasResults(), false);
      return "com.allevan.android.goevent.modules.recommender.MusicRecommender"
            + (hasResults ? "Results" : "Welcome") + "Fragment";
   }

   protected void refresh() {
      // Skipped while detached, since subclasses reach their managers through getActivity or
      // getContext.
      if (getActivity() != null) {
         specificRefresh();
      }
   }

   protected abstract void specificRefresh();

   /**
    * Only looks up the view; the context parameter is unused here. Subclasses must call it before
    * touching statefullView.
    */
   protected void dressStatefullView(View view, Context context) {
      statefullView = (StatefulView) view.findViewById(R.id.stateful_view);
   }

   /** Adds a button (image above text, both in the color colorId) to the empty zone. */
   protected void addEmptyButton(String text, String imageName, String colorId, View.OnClickListener listener) {
      // Needs the fragment attached and mEmptyOrOneLayout set by the subclass; neither is checked.
      Context context = getActivity();
      TextView button = new TextView(context);
      button.setText(text);
      button.setGravity(Gravity.CENTER);
      button.setTextColor(GOColorManager.from(context).getColor(colorId));
      button.setCompoundDrawablesWithIntrinsicBounds(null, new AutoColorDrawableAutoPressed(context, imageName, colorId), null, null);
      button.setBackgroundColor(Color.TRANSPARENT);
      // 12 dp in pixels, truncated: at density 1.5 this gives 18 px, and at 2.0 it gives 24 px.
      int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
      button.setPadding(padding, padding, padding, padding);
      button.setOnClickListener(listener);
      mEmptyOrOneLayout.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
   }

   /** The empty zone shows while the stateful view does (the list has nothing to show). */
   protected void updateEmptyOrOneView() {
      if (mEmptyOrOneLayout != null) {
         // A null stateful view counts as not empty, so the zone is hidden.
         boolean empty = statefullView != null && statefullView.getVisibility() == View.VISIBLE;
         mEmptyOrOneLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
      }
   }

   @Override
   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
   }

   @Override
   public void onPageSelected(int position) {
   }

   @Override
   public void onPageScrollStateChanged(int state) {
   }
}
