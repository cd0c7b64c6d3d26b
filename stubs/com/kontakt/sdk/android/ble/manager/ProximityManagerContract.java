// Stand-in for the Kontakt.io Android beacon SDK, which is not served here.
package com.kontakt.sdk.android.ble.manager;

import com.kontakt.sdk.android.ble.configuration.scan.ScanContext;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;

public interface ProximityManagerContract {
   void initializeScan(ScanContext scanContext, OnServiceReadyListener listener);

   void attachListener(ProximityManager.ProximityListener listener);

   void detachListener(ProximityManager.ProximityListener listener);

   boolean isConnected();

   void disconnect();
}
