/*
 * Custom view that draws its own progress ring and icon. Setters store the state, drawables,
 * colours or progress and invalidate. onDraw computes a centred square from the view size, then
 * draws the full ring, the played arc and the icon for the current state inset inside it.
 */
package com.allevan.android.goevent.goframework.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/** A round play/pause/stop button inside a ring that shows the played part of the track. */
public class AudioPlayerButton extends View {

   public enum State {
      Play, Pause, Stop, Loading
   }

   /** The ring: the whole circle, and the arc played so far. */
   public class ProgressCircle {
      /**
       * These run when the outer view creates circle, after the View constructor, so ring can
       * already read the density through getResources.
       */
      private final Paint background = ring(0xFF3A3550);
      private final Paint progress = ring(0xFFFFFFFF);

      public void setBackgroundPaintColor(int color) {
         background.setColor(color);
         invalidate();
      }

      public void setProgressPaintColor(int color) {
         progress.setColor(color);
         invalidate();
      }
   }

   private final ProgressCircle circle = new ProgressCircle();
   private final RectF oval = new RectF();
   private Drawable play, pause, stop;
   private State state = State.Play;
   private int percent;

   public AudioPlayerButton(Context context) {
      this(context, null);
   }

   public AudioPlayerButton(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   private Paint ring(int color) {
      final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.STROKE);
      // A 3 dp stroke: 6 px at density 2.
      paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
      paint.setColor(color);
      return paint;
   }

   public ProgressCircle getProgressCircle() {
      return circle;
   }

   public void setPlayDrawable(Drawable drawable) {
      play = drawable;
      invalidate();
   }

   public void setPauseDrawable(Drawable drawable) {
      pause = drawable;
      invalidate();
   }

   public void setStopDrawable(Drawable drawable) {
      stop = drawable;
      invalidate();
   }

   public void setState(State state) {
      this.state = state;
      invalidate();
   }

   /** Percentage played, 0 to 100. */
   public void setProgress(int percent) {
      // Clamped, so 150 becomes 100 and -5 becomes 0, and the arc never exceeds a full turn.
      this.percent = Math.max(0, Math.min(100, percent));
      invalidate();
   }

   @Override
   protected void drawableStateChanged() {
      super.drawableStateChanged();
      // Redraws so onDraw passes the new pressed or focused state on to the icon.
      invalidate();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      final float stroke = circle.background.getStrokeWidth();
      // The stroke straddles the oval's edge, so the oval is one stroke smaller than the short
      // side: in a 100x80 view with a 6 px stroke, size is 74, left 13 and top 3, and the ring's
      // outer edge spans 0 to 80.
      final float size = Math.min(getWidth(), getHeight()) - stroke;
      final float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
      oval.set(left, top, left + size, top + size);
      canvas.drawArc(oval, 0, 360, false, circle.background);
      // Loading: a fixed quarter of the ring.
      final float sweep = state == State.Loading ? 90 : 3.6f * percent;
      // The arc starts at -90, the top, and runs clockwise; 50 % gives 180 degrees, and 0 draws
      // nothing.
      if (sweep > 0) canvas.drawArc(oval, -90, sweep, false, circle.progress);

      // Stop and Loading both use the stop drawable.
      final Drawable icon = state == State.Play ? play : state == State.Pause ? pause : stop;
      if (icon != null) {
         // The icon fills the middle half of the square: with size 74 the inset is 19 on each
         // side.
         final int inset = Math.round(size / 4);
         icon.setBounds(Math.round(left) + inset, Math.round(top) + inset,
               Math.round(left + size) - inset, Math.round(top + size) - inset);
         icon.setState(getDrawableState());
         icon.draw(canvas);
      }
   }
}
