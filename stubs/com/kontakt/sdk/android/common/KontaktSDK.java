// Stand-in for the Kontakt.io Android beacon SDK, which is not served here.
package com.kontakt.sdk.android.common;

import android.content.Context;

public final class KontaktSDK {
   private KontaktSDK() {
   }

   /**
    * The body is empty here, whereas the Kontakt.io SDK sets itself up in this call.
    */
   public static void initialize(Context context) {
   }
}
