// Stand-in for the Spotify Android authentication SDK, which is not served here.
package com.spotify.sdk.android.authentication;

public class AuthenticationRequest {
   final String clientId, redirectUri;
   final AuthenticationResponse.Type type;
   final String[] scopes;

   private AuthenticationRequest(Builder b) {
      clientId = b.clientId;
      type = b.type;
      redirectUri = b.redirectUri;
      scopes = b.scopes;
   }

   public static class Builder {
      private final String clientId, redirectUri;
      private final AuthenticationResponse.Type type;
      private String[] scopes;

      public Builder(String clientId, AuthenticationResponse.Type type, String redirectUri) {
         this.clientId = clientId;
         this.type = type;
         this.redirectUri = redirectUri;
      }

      public Builder setScopes(String[] scopes) {
         this.scopes = scopes;
         return this;
      }

      public AuthenticationRequest build() {
         return new AuthenticationRequest(this);
      }
   }
}
