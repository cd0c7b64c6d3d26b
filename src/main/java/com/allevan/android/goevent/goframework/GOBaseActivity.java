/*
 * What an activity hosting GOFragments provides: goevent services by name, a drawing hook and its
 * metrics view name.
 */
package com.allevan.android.goevent.goframework;

/**
 * An activity that hosts GOFragments: it hands out the goevent services and names its metrics view.
 */
public interface GOBaseActivity {
   Object getGoeventService(String name);

   boolean onFastBackgroundDrawingRequested();

   /** "NO_ANALYTICS" sends no view. */
   String getMetricsViewName();
}
