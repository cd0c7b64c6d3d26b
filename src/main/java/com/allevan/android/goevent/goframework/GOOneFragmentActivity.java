/*
 * The modal one-fragment host. It reports "NO_ANALYTICS" so that only the hosted fragment sends a
 * metrics view, and it forwards permission results to PermissionHelper.
 */
package com.allevan.android.goevent.goframework;

import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.util.PermissionHelper;

/**
 * The one-fragment activity of the app (modal screens); the hosted fragment sends its own metrics view.
 */
public class GOOneFragmentActivity extends GCOneFragmentActivity implements GOBaseActivity {

   @Override
   public String getMetricsViewName() {
      return "NO_ANALYTICS";
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // super runs first, then PermissionHelper gets the same request code and results.
      PermissionHelper.with(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
   }
}
