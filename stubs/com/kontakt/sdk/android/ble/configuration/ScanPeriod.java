// Stand-in for the Kontakt.io Android beacon SDK, which is not served here.
package com.kontakt.sdk.android.ble.configuration;

public class ScanPeriod {
   final long activeMs, passiveMs;

   public ScanPeriod(long activeMs, long passiveMs) {
      this.activeMs = activeMs;
      this.passiveMs = passiveMs;
   }
}
