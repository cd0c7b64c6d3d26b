// Stand-in for the Kontakt.io Android beacon SDK, which is not served here.
package com.kontakt.sdk.android.ble.configuration.scan;

import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration;
import com.kontakt.sdk.android.ble.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;

public class ScanContext {
   ScanPeriod scanPeriod;
   int scanMode;
   ActivityCheckConfiguration activityCheck;
   ForceScanConfiguration forceScan;
   IBeaconScanContext iBeaconScanContext;

   private ScanContext() {
   }

   public static class Builder {
      private final ScanContext context = new ScanContext();

      public Builder setScanPeriod(ScanPeriod scanPeriod) {
         context.scanPeriod = scanPeriod;
         return this;
      }

      public Builder setScanMode(int scanMode) {
         context.scanMode = scanMode;
         return this;
      }

      public Builder setActivityCheckConfiguration(ActivityCheckConfiguration configuration) {
         context.activityCheck = configuration;
         return this;
      }

      public Builder setForceScanConfiguration(ForceScanConfiguration configuration) {
         context.forceScan = configuration;
         return this;
      }

      public Builder setIBeaconScanContext(IBeaconScanContext iBeaconScanContext) {
         context.iBeaconScanContext = iBeaconScanContext;
         return this;
      }

      public ScanContext build() {
         return context;
      }
   }
}
