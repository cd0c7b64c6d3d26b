// Stand-in for the Spotify Android authentication SDK, which is not served here.
// No sign-in service here: the login screen gives up at once.
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setResult(RESULT_CANCELED);
      finish();
   }
}
