/*
 * Part of the stand-in server (see StubServer): the account server on api3.example, which logs a
 * Facebook user in (answering the user's project id, upid) and keeps each user's favourites.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AccountEndpoints {

   static final String HOST = "api3.example";
   private static final String BASE = "/account/festival-2016/";
   private static final Pattern FAVORITES = Pattern.compile( BASE + "user-(\\d+)/favorites/(list|update)/" );

   /** Facebook user id → upid, and upid → favourites ("type:id" → time of the last action, s). */
   private static final Map<String, Integer> upids = new HashMap<>();
   private static final Map<Integer, Map<String, Long>> favorites = new HashMap<>();

   static void register() {
      StubServer.register( HOST, BASE, AccountEndpoints::handle );
   }

   /** The Graph user that the form field "user" names, if its token is that user's; else null. */
   static JsonObject user( StubServer.Request request ) throws IOException {
      String user = request.params().get( "user" );
      if( user == null || user.isEmpty() ) return null;
      JsonObject json = JsonParser.parseString( new String( Base64.getMimeDecoder().decode( user ),
          StandardCharsets.UTF_8 ) ).getAsJsonObject();
      JsonObject known = GraphEndpoints.userForToken( json.get( "access_token" ).getAsString() );
      return known != null && known.get( "id" ).getAsString().equals( json.get( "user_id" ).getAsString() ) ? known : null;
   }

   /** The upid given to the Facebook user, or -1. */
   static synchronized int upid( String facebookId ) {
      Integer upid = upids.get( facebookId );
      return upid == null ? -1 : upid;
   }

   private static synchronized void handle( StubServer.Request request ) throws IOException {
      JsonObject user = user( request );
      String userId = user == null ? null : user.get( "id" ).getAsString();
      if( userId == null ) {
         request.send( 401, "application/json", "{\"error\":\"unknown user\"}" );
         return;
      }
      if( request.path.equals( BASE + "user/" ) ) {
         Integer upid = upids.get( userId );
         if( upid == null ) {
            upid = upids.size() + 1;
            upids.put( userId, upid );
            favorites.put( upid, new LinkedHashMap<String, Long>() );
         }
         request.send( 200, "application/json", "{\"upid\":" + upid + "}" );
         return;
      }
      Matcher matcher = FAVORITES.matcher( request.path );
      Integer upid = matcher.matches() ? Integer.valueOf( matcher.group( 1 ) ) : null;
      if( upid == null || !upid.equals( upids.get( userId ) ) ) {
         request.send( 403, "application/json", "{\"error\":\"not this user's\"}" );
         return;
      }
      long now = System.currentTimeMillis() / 1000;
      Map<String, Long> stored = favorites.get( upid );
      if( matcher.group( 2 ).equals( "update" ) ) {
         List<JsonObject> actions = new ArrayList<>();
         for( JsonElement action : JsonParser.parseString( request.params().get( "data" ) ).getAsJsonArray() ) {
            actions.add( action.getAsJsonObject() );
         }
         // Oldest action first, so the latest one for an object wins.
         actions.sort( ( a, b ) -> Long.compare( b.get( "delta" ).getAsLong(), a.get( "delta" ).getAsLong() ) );
         for( JsonObject action : actions ) {
            String key = action.get( "object_type" ).getAsInt() + ":" + action.get( "object_id" ).getAsInt();
            if( action.get( "is_favorite" ).getAsInt() == 1 ) {
               stored.put( key, now - action.get( "delta" ).getAsLong() );
            } else {
               stored.remove( key );
            }
         }
      }
      JsonArray list = new JsonArray();
      for( Map.Entry<String, Long> favorite : stored.entrySet() ) {
         String[] key = favorite.getKey().split( ":" );
         JsonObject item = new JsonObject();
         item.addProperty( "object_type", Integer.parseInt( key[0] ) );
         item.addProperty( "object_id", Integer.parseInt( key[1] ) );
         item.addProperty( "timestamp", favorite.getValue() );
         list.add( item );
      }
      request.exchange.getResponseHeaders().set( "Gc-Reference-Date", Long.toString( now ) );
      request.send( 200, "application/json", list.toString() );
   }
}
