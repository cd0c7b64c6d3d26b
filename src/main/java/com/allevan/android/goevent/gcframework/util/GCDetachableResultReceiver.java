/*
 * Lets a listener attach to and detach from the results sent to a ResultReceiver; after
 * setReceiver(null), later results are lost.
 */
package com.allevan.android.goevent.gcframework.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/** A ResultReceiver whose listener can be set later or changed; results with no listener are dropped. */
public class GCDetachableResultReceiver extends ResultReceiver {

   public interface Receiver {
      void onResultReceived(int resultCode, Bundle resultData);
   }

   private Receiver receiver;

   /**
    * With a handler, results arrive on that handler's thread; with null, they arrive on the
    * sender's thread.
    */
   public GCDetachableResultReceiver(Handler handler) {
      super(handler);
   }

   public void setReceiver(Receiver receiver) {
      this.receiver = receiver;
   }

   @Override
   protected void onReceiveResult(int resultCode, Bundle resultData) {
      if (receiver != null) receiver.onResultReceived(resultCode, resultData);
   }
}
