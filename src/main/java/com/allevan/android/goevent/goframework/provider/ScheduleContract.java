/*
 * Builds two fixed URIs from one base authority. Callers append a row id to name a single show or
 * performance, and AlertReceiver tells the two apart by checking whether the full URI starts with
 * the performances prefix.
 */
package com.allevan.android.goevent.goframework.provider;

import android.net.Uri;

/**
 * Schedule URIs: no provider serves them; with an id appended they name a reminder's alarm
 * (GOAlertManager) and tell AlertReceiver what it reminds of.
 */
public class ScheduleContract {

   private static final Uri baseUri = Uri.parse( "content://pt.optimus.optimusalive2011.schedule" );

   public static class Shows {
      /** .../shows/<ShowsExtended._id> */
      public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath( "shows" ).build();
   }

   public static class Performances {
      /** .../performances/<Performances._id> */
      public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath( "performances" ).build();
   }
}
