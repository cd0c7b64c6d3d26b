/*
 * One alert action of a beacon region, firing on entry or on exit. It is armed by the region's
 * enter(), answers whether it should respond for a given mode, and disarms itself when fired. It
 * can fire again only after the next entry.
 */
package com.allevan.android.goevent.goframework.beacons.model.trigger;

import android.content.Context;

import com.allevan.android.goevent.goframework.manager.GOBeaconManager;

/**
 * A beacon region's action, read from beacons_config: an alert with the configured texts, shown
 * when the region is entered or left. It fires at most once per stay in the region: entering
 * arms it, firing disarms it.
 */
public class GOBeaconTrigger {
   public enum TriggerMode {onEnter, onExit}

   private final String id;
   private final TriggerMode mode;
   private final String title;
   private final String message;
   private final String button;
   /**
    * False until the first entry, so no trigger fires before the region is entered.
    */
   private boolean armed;

   public GOBeaconTrigger(String id, TriggerMode mode, String title, String message, String button) {
      this.id = id;
      this.mode = mode;
      this.title = title;
      this.message = message;
      this.button = button;
   }

   public String getId() {
      return id;
   }

   /** No side effect: GOBeaconManager asks twice. */
   public boolean shouldRespondOnEnterExit(TriggerMode mode, Context context) {
      return armed && this.mode == mode;
   }

   public void fire(Context context) {
      // Disarmed before the alert is shown, so a second fire request in the same stay is refused
      // by shouldRespondOnEnterExit.
      armed = false;
      GOBeaconManager.from(context).displayAlert(context, title, message, button);
   }

   /** Called by the region on each entry. */
   public void arm() {
      armed = true;
   }
}
