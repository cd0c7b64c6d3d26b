/*
 * Builds an AutoColorDrawable from a design image name, taking the pressed colour from
 * colorNameAsPressedColor.
 */
package com.allevan.android.goevent.gcframework.drawable;

import android.content.Context;

import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;

/** A design image tinted with a named colour; pressed, the same colour at half opacity. */
public class AutoColorDrawableAutoPressed extends AutoColorDrawable {

   public AutoColorDrawableAutoPressed(Context context, String imageName, String colorName) {
      // getDesignDrawable must return a drawable: the parent constructor calls mutate() on it, and
      // a null would throw.
      super(GOImageManager.from(context).getDesignDrawable(imageName), GOColorManager.from(context).getColor(colorName),
            GOColorManager.from(context).colorNameAsPressedColor(colorName));
   }
}
