// Stand-in for the Kontakt.io Android beacon SDK, which is not served here.
package com.kontakt.sdk.android.ble.discovery;

public interface BluetoothDeviceEvent {
   EventType getEventType();
}
