/*
 * Paints the shared background colour, read from GOColorManager under
 * "application_general_background", onto an activity window, a fragment's view or any view. The
 * colour is read again on every call.
 */
package com.allevan.android.goevent.goframework;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.allevan.android.goevent.goframework.manager.GOColorManager;

/**
 * Paints the application background (color "application_general_background").
 */
public class GOBackground {

   private static int color(Context context) {
      return GOColorManager.from(context).getColor("application_general_background");
   }

   public static void setBackground(Activity activity) {
      // The activity is painted through its window background rather than a view.
      activity.getWindow().setBackgroundDrawable(new ColorDrawable(color(activity)));
   }

   public static void setBackground(GOFragment fragment) {
      // A fragment with no view yet, or not attached to an activity, is skipped without error.
      if (fragment.getView() != null && fragment.getActivity() != null) {
         setBackground(fragment.getView(), fragment.getActivity());
      }
   }

   public static void setBackground(View view, Context context) {
      view.setBackgroundColor(color(context));
   }
}
