/*
 * Wraps View.setBackground in one helper that other classes call.
 */
package com.allevan.android.goevent.gcframework.util;

import android.graphics.drawable.Drawable;
import android.view.View;

public class GCViewUtils {

   /** Sets or (with null) removes the background. */
   public static void setBackground(View view, Drawable background) {
      view.setBackground(background);
   }
}
