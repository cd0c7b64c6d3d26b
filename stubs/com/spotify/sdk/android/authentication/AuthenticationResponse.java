// Stand-in for the Spotify Android authentication SDK, which is not served here.
package com.spotify.sdk.android.authentication;

public class AuthenticationResponse {
   private final Type type;
   private final String code;

   AuthenticationResponse(Type type, String code) {
      this.type = type;
      this.code = code;
   }

   public Type getType() {
      return type;
   }

   public String getCode() {
      return code;
   }

   /**
    * Unlike the Spotify SDK, there is no TOKEN type here.
    */
   public enum Type {
      CODE, ERROR
   }
}
