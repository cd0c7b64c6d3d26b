/*
 * Part of the stand-in server (see StubServer): the festival's account server on api3.example
 * (GOWebServiceUtils.GC_ACCOUNT_LOGIN_BASE). The login takes the Facebook user that
 * GOAccountManager builds (Base64 JSON with user_id and access_token, form field "user"), checks
 * the token against the Graph stand-in's users, and answers the user's project id (upid), given
 * once per user and kept.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

class AccountEndpoints {

   static final String HOST = "api3.example";
   /** Facebook user id -> upid. */
   private static final Map<String, Integer> upids = new LinkedHashMap<>();

   static void register() {
      StubServer.register( HOST, "/account/festival-2016/user/", AccountEndpoints::login );
   }

   /** The Graph user that the posted "user" field names, if its token is that user's; else null. */
   static JsonObject user( StubServer.Request request ) throws IOException {
      String encoded = request.params().get( "user" );
      if( encoded == null || encoded.isEmpty() ) return null;
      JsonObject sent = JsonParser.parseString( new String( Base64.getMimeDecoder().decode( encoded ),
          StandardCharsets.UTF_8 ) ).getAsJsonObject();
      JsonObject user = GraphEndpoints.userForToken( sent.get( "access_token" ).getAsString() );
      return user != null && user.get( "id" ).getAsString().equals( sent.get( "user_id" ).getAsString() ) ? user : null;
   }

   /** The upid given to the Facebook user, or -1. */
   static synchronized int upid( String facebookId ) {
      Integer upid = upids.get( facebookId );
      return upid == null ? -1 : upid;
   }

   private static void login( StubServer.Request request ) throws IOException {
      JsonObject user = user( request );
      if( !request.method().equals( "POST" ) || !request.path.equals( "/account/festival-2016/user/" ) || user == null ) {
         request.send( 403, "application/json", "{\"error\":\"unknown user\"}" );
         return;
      }
      int upid;
      synchronized( AccountEndpoints.class ) {
         upid = upids.computeIfAbsent( user.get( "id" ).getAsString(), id -> upids.size() + 1 );
      }
      request.send( 200, "application/json", "{\"upid\":" + upid + "}" );
   }
}
