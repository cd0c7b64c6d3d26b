/*
 * One configured iBeacon region, identified by uuid, major and minor and carrying its triggers. It
 * tracks whether the device is inside. enter() re-arms every trigger. leave() records a single
 * pending exit that hasLeft() hands out once.
 */
package com.allevan.android.goevent.goframework.beacons.model;

import com.allevan.android.goevent.goframework.beacons.model.trigger.GOBeaconTrigger;

import java.util.List;
import java.util.UUID;

/**
 * A configured iBeacon region (uuid, major, minor) with its triggers; T is the scanning SDK's
 * region type, attached once it is built.
 */
public class GOBeaconRegion<T> {
   private final String identifier;
   private final UUID uuid;
   private final int major;
   private final int minor;
   private final List<GOBeaconTrigger> triggers;
   /**
    * Null until attachManufacturerBeaconRegion is called.
    */
   private T manufacturerBeaconRegion;
   /**
    * inside is set by enter() and cleared by leave(); leavePending is set only when a leave
    * follows an entry and is cleared by hasLeft() or the next entry.
    */
   private boolean inside;
   private boolean leavePending;

   public GOBeaconRegion(String identifier, UUID uuid, int major, int minor, List<GOBeaconTrigger> triggers) {
      this.identifier = identifier;
      this.uuid = uuid;
      this.major = major;
      this.minor = minor;
      this.triggers = triggers;
   }

   public String getIdentifier() {
      return identifier;
   }

   public UUID getUuid() {
      return uuid;
   }

   public int getMajor() {
      return major;
   }

   public int getMinor() {
      return minor;
   }

   public void attachManufacturerBeaconRegion(T region) {
      manufacturerBeaconRegion = region;
   }

   public Iterable<GOBeaconTrigger> getTriggers() {
      return triggers;
   }

   public void enter() {
      // A new entry also drops any exit not yet read by hasLeft().
      inside = true;
      leavePending = false;
      for (GOBeaconTrigger trigger : triggers) {
         trigger.arm();
      }
   }

   public void leave() {
      // A leave with no entry before it, or a second leave in a row, changes nothing.
      if (inside) {
         inside = false;
         leavePending = true;
      }
   }

   /** True once after each leave that followed an entry. */
   public boolean hasLeft() {
      // Reading clears the flag, so a second call returns false until the next entry and leave.
      boolean left = leavePending;
      leavePending = false;
      return left;
   }
}
