/*
 * Before the normal start, clears the singletons left by the previous test and starts the stub
 * server, wrapping their checked exceptions.
 */
package com.allevan.android.goevent;

import com.allevan.android.goevent.root.GoeventApplication;

/**
 * The app as each test starts it: the singletons of the test before are dropped first.
 */
public class TestGoeventApplication extends GoeventApplication {
   @Override
   public void onCreate() {
      try {
         TestSupport.resetSingletons();
         TestSupport.startServer();
      } catch( Exception e ) {
         throw new IllegalStateException( e );
      }
      super.onCreate();
   }
}
