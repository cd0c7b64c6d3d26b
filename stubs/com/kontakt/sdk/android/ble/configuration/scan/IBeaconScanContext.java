// Stand-in for the Kontakt.io Android beacon SDK, which is not served here.
package com.kontakt.sdk.android.ble.configuration.scan;

import com.kontakt.sdk.android.ble.discovery.EventType;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.Collection;
import java.util.List;

public class IBeaconScanContext {
   final Collection<IBeaconRegion> regions;
   final List<EventType> eventTypes;

   private IBeaconScanContext(Collection<IBeaconRegion> regions, List<EventType> eventTypes) {
      this.regions = regions;
      this.eventTypes = eventTypes;
   }

   public static class Builder {
      private Collection<IBeaconRegion> regions;
      private List<EventType> eventTypes;

      public Builder setIBeaconRegions(Collection<IBeaconRegion> regions) {
         this.regions = regions;
         return this;
      }

      public Builder setEventTypes(List<EventType> eventTypes) {
         this.eventTypes = eventTypes;
         return this;
      }

      public IBeaconScanContext build() {
         return new IBeaconScanContext(regions, eventTypes);
      }
   }
}
