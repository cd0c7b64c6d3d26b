/*
 * The calls a host activity makes on its fragment: service lookup, activation, search and
 * back-press handling.
 */
package com.allevan.android.goevent.goframework;

/**
 * What a host activity asks of the fragment it shows.
 */
public interface GOFragmentWrapper {
   Object getGoeventService(String serviceName);

   void onFragmentActive();

   boolean onSearchRequested();

   /** True when the fragment consumed the back press. */
   boolean onBackPressed();
}
