// Stand-in for the Kontakt.io Android beacon SDK, which is not served here.
package com.kontakt.sdk.android.ble.discovery;

public enum EventType {
   SPACE_ENTERED, SPACE_ABANDONED
}
