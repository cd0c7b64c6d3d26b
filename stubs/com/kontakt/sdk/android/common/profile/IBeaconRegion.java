// Stand-in for the Kontakt.io Android beacon SDK, which is not served here.
package com.kontakt.sdk.android.common.profile;

import java.util.UUID;

public interface IBeaconRegion {
   UUID getProximity();

   int getMajor();

   int getMinor();
}
