// Stand-in for the Kontakt.io Android beacon SDK, which is not served here.
package com.kontakt.sdk.android.ble.device;

import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.UUID;

public class BeaconRegion implements IBeaconRegion {
   private final UUID proximity;
   private final int major, minor;

   private BeaconRegion(UUID proximity, int major, int minor) {
      this.proximity = proximity;
      this.major = major;
      this.minor = minor;
   }

   @Override
   public UUID getProximity() {
      return proximity;
   }

   @Override
   public int getMajor() {
      return major;
   }

   @Override
   public int getMinor() {
      return minor;
   }

   public static class Builder {
      private UUID proximity;
      private int major, minor;

      public Builder setProximity(UUID proximity) {
         this.proximity = proximity;
         return this;
      }

      public Builder setMajor(int major) {
         this.major = major;
         return this;
      }

      public Builder setMinor(int minor) {
         this.minor = minor;
         return this;
      }

      public BeaconRegion build() {
         return new BeaconRegion(proximity, major, minor);
      }
   }
}
