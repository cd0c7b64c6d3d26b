/*
 * Wraps another drawable and switches its multiply colour filter between a normal colour and a
 * pressed colour as the view state changes. Both filters are built once, in the constructor, and
 * onStateChange only picks one and redraws. Drawing, bounds, size and alpha all pass through to
 * the wrapped image.
 */
package com.allevan.android.goevent.gcframework.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.allevan.android.goevent.goframework.manager.GOColorManager;

/**
 * An image tinted with a named colour of the app, and with a second one while pressed. The colour
 * multiplies the image: white parts take the colour, a colour picture keeps its own under white.
 */
public class AutoColorDrawable extends Drawable {

   private final Drawable base;
   private final PorterDuffColorFilter normal;
   private final PorterDuffColorFilter pressed;
   private boolean isPressed;

   /** pressedColorName null: the normal colour is kept when pressed. */
   public AutoColorDrawable(Context context, Drawable base, String colorName, String pressedColorName) {
      // Both colours are looked up by name once, here, as ints. A null pressedColorName gives the
      // pressed filter the same colour, so pressing shows no change.
      this(base, GOColorManager.from(context).getColor(colorName),
            GOColorManager.from(context).getColor(pressedColorName != null ? pressedColorName : colorName));
   }

   AutoColorDrawable(Drawable base, int color, int pressedColor) {
      // mutate() gives this drawable its own state, so setting a filter does not tint other
      // drawables loaded from the same image.
      this.base = base.mutate();
      normal = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
      pressed = new PorterDuffColorFilter(pressedColor, PorterDuff.Mode.MULTIPLY);
      // Starts in the unpressed look, which matches isPressed's default of false.
      this.base.setColorFilter(normal);
   }

   @Override
   public void draw(Canvas canvas) {
      base.draw(canvas);
   }

   @Override
   protected void onBoundsChange(Rect bounds) {
      base.setBounds(bounds);
   }

   @Override
   public boolean isStateful() {
      // Answering true makes the view pass its state set to onStateChange.
      return true;
   }

   @Override
   protected boolean onStateChange(int[] state) {
      boolean nowPressed = false;
      // Only state_pressed matters; focused, selected and other states leave the normal colour in
      // place.
      for (int s : state) {
         if (s == android.R.attr.state_pressed) nowPressed = true;
      }
      // Returning false when nothing changed tells the caller that no redraw is needed.
      if (nowPressed == isPressed) return false;
      isPressed = nowPressed;
      base.setColorFilter(isPressed ? pressed : normal);
      invalidateSelf();
      return true;
   }

   @Override
   public int getIntrinsicWidth() {
      return base.getIntrinsicWidth();
   }

   @Override
   public int getIntrinsicHeight() {
      return base.getIntrinsicHeight();
   }

   @Override
   public void setAlpha(int alpha) {
      base.setAlpha(alpha);
   }

   /** The tint is this drawable's own filter; another one is ignored. */
   @Override
   public void setColorFilter(ColorFilter colorFilter) {
   }

   @Override
   public int getOpacity() {
      // Reported as translucent whatever the wrapped image's own opacity is.
      return PixelFormat.TRANSLUCENT;
   }
}
