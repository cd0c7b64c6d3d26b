// Stand-in for the Kontakt.io Android beacon SDK, which is not served here.
package com.kontakt.sdk.android.ble.discovery.ibeacon;

import com.kontakt.sdk.android.ble.discovery.BluetoothDeviceEvent;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

public interface IBeaconDeviceEvent extends BluetoothDeviceEvent {
   IBeaconRegion getRegion();
}
