/*
 * Holds shared constants: the reminder offsets and the favourite and schedule-period modes.
 */
package com.allevan.android.goevent.derivation;

public class Constants {

   /** Reminder choices, in ms before a show; a negative one turns reminders off. */
   public static final long[] ALERT_TIME_BEFORE_CHOICES = {-1, 5 * 60000L, 15 * 60000L, 30 * 60000L,
       60 * 60000L, 2 * 60 * 60000L};
   /**
    * 15 * 60000 = 900000 ms, or 15 minutes, which is the third entry of the choices above.
    */
   public static final long ALERT_TIME_BEFORE_CHOICE_DEFAULT = 15 * 60000L;

   public enum FavoriteMode {Disabled, Show, ArtistEvent}

   public enum GOSchedulePeriod {Unknown, Before, During, After}
}
