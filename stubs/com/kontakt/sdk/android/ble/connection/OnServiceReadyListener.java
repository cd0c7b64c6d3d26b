// Stand-in for the Kontakt.io Android beacon SDK, which is not served here.
package com.kontakt.sdk.android.ble.connection;

public interface OnServiceReadyListener {
   void onServiceReady();

   void onConnectionFailure();
}
