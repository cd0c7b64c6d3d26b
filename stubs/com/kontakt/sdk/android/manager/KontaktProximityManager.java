// Stand-in for the Kontakt.io Android beacon SDK, which is not served here.
// No scan runs: events reach the listeners only when a test calls them (see getListeners()).
package com.kontakt.sdk.android.manager;

import android.content.Context;

import com.kontakt.sdk.android.ble.configuration.scan.ScanContext;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerContract;

import java.util.ArrayList;
import java.util.List;

public class KontaktProximityManager implements ProximityManagerContract {
   private final List<ProximityManager.ProximityListener> listeners = new ArrayList<>();
   private ScanContext scanContext;
   private boolean connected;

   public KontaktProximityManager(Context context) {
   }

   @Override
   public void initializeScan(ScanContext scanContext, OnServiceReadyListener listener) {
      this.scanContext = scanContext;
      connected = true;
      // Reports ready at once on the calling thread and never calls onConnectionFailure, whereas
      // the Kontakt.io SDK first binds its scanning service and answers asynchronously.
      listener.onServiceReady();
   }

   @Override
   public void attachListener(ProximityManager.ProximityListener listener) {
      if (!listeners.contains(listener)) {
         listeners.add(listener);
      }
   }

   @Override
   public void detachListener(ProximityManager.ProximityListener listener) {
      listeners.remove(listener);
   }

   @Override
   public boolean isConnected() {
      return connected;
   }

   @Override
   public void disconnect() {
      connected = false;
   }

   public List<ProximityManager.ProximityListener> getListeners() {
      return listeners;
   }
}
