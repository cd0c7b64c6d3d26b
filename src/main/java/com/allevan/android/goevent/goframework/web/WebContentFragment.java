/*
 * Shows prepared HTML in a web view inside a fragment. GCHtmlUtils calls onWebContentPrepared with
 * the page or with null. A null result switches the stateful view to an error state with texts
 * from GOTextManager; a page is loaded. LocalContentViewClient then reveals the web view and
 * changes the stateful view's state when loading ends.
 */
package com.allevan.android.goevent.goframework.web;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allevan.android.goevent.gcframework.util.GCHtmlUtils;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

import pt.optimus.optimusalive2011.R;

/**
 * A page in R.id.web_view, behind R.id.stateful_view until it is ready. Subclasses inflate the
 * layout, set a LocalContentViewClient and start GCHtmlUtils.startPreparingWebContent with this.
 */
public abstract class WebContentFragment extends GOFragment implements GCHtmlUtils.WebContentListener {

   @Override
   public void onWebContentPrepared(String url, String html) {
      final View root = getView();
      // The view is null when the result arrives after the fragment's view was destroyed, so there
      // is nothing to update.
      if (root == null) {
         return;
      }
      // A null html means preparing the page failed; the web view is left untouched.
      if (html == null) {
         final StatefulView statefulView = (StatefulView) root.findViewById(R.id.stateful_view);
         final GOTextManager tm = GOTextManager.from(getContext());
         statefulView.setErrorTitle(tm.getString(112));
         statefulView.setErrorSubtitle(tm.getString(50702));
         statefulView.setState(668);
         return;
      }
      // The page's URL is the base, so its relative links and images resolve.
      ((WebView) root.findViewById(R.id.web_view)).loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
   }

   /** Shows the web view, in place of the loading state, once the page has loaded. */
   public class LocalContentViewClient extends WebViewClient {

      @Override
      public void onPageFinished(WebView view, String url) {
         super.onPageFinished(view, url);
         view.setVisibility(View.VISIBLE);
         // getView can be null here too if the page finishes after the fragment's view is gone,
         // yet the web view is still made visible.
         final View root = getView();
         if (root != null) {
            ((StatefulView) root.findViewById(R.id.stateful_view)).setState(666);
         }
      }
   }
}
