// Stand-in for the Spotify Android authentication SDK, which is not served here.
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class AuthenticationClient {
   private AuthenticationClient() {
   }

   public static void openLoginActivity(Activity activity, int requestCode, AuthenticationRequest request) {
      // Always opens this stub's LoginActivity and never the Spotify app, unlike the Spotify SDK,
      // which signs in through the app when it is installed.
      Intent intent = new Intent(activity, LoginActivity.class)
            .putExtra("client_id", request.clientId)
            .putExtra("response_type", request.type.name())
            .putExtra("redirect_uri", request.redirectUri)
            .putExtra("scopes", request.scopes);
      activity.startActivityForResult(intent, requestCode);
   }

   // CODE only for an OK result holding a "code" extra; anything else is an ERROR.
   public static AuthenticationResponse getResponse(int resultCode, Intent data) {
      String code = data == null ? null : data.getStringExtra("code");
      if (resultCode == Activity.RESULT_OK && code != null) {
         return new AuthenticationResponse(AuthenticationResponse.Type.CODE, code);
      }
      return new AuthenticationResponse(AuthenticationResponse.Type.ERROR, null);
   }

   public static void logout(Context context) {
   }
}
