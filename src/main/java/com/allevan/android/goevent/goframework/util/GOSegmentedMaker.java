/*
 * Reads segment ids and titles from fragment arguments. isSegmentedFragment is true only when both
 * arrays are present, and createSegmentedView hands them straight to a GCSegmentedView, so it
 * belongs after that check returns true.
 */
package com.allevan.android.goevent.goframework.util;

import android.app.Activity;
import android.os.Bundle;

import com.allevan.android.goevent.gcframework.widget.segmented.GCSegmentedView;

/**
 * A fragment is segmented when its arguments hold the segments' goevent ids and titles. Nothing in
 * the app sets them yet.
 */
public class GOSegmentedMaker {

   public static final String EXTRA_SEGMENT_IDS = "com.allevan.android.goevent.extra.SEGMENT_IDS";
   public static final String EXTRA_SEGMENT_TITLES = "com.allevan.android.goevent.extra.SEGMENT_TITLES";

   public static boolean isSegmentedFragment(Bundle args) {
      return args != null && args.getIntArray(EXTRA_SEGMENT_IDS) != null && args.getStringArray(EXTRA_SEGMENT_TITLES) != null;
   }

   public static GCSegmentedView createSegmentedView(Activity activity, Bundle args) {
      return new GCSegmentedView(activity, args.getIntArray(EXTRA_SEGMENT_IDS), args.getStringArray(EXTRA_SEGMENT_TITLES));
   }
}
