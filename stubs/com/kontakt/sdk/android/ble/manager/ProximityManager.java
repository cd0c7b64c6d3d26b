// Stand-in for the Kontakt.io Android beacon SDK, which is not served here.
package com.kontakt.sdk.android.ble.manager;

import com.kontakt.sdk.android.ble.discovery.BluetoothDeviceEvent;

public interface ProximityManager {
   interface ProximityListener {
      void onEvent(BluetoothDeviceEvent event);

      void onScanStart();

      void onScanStop();
   }
}
