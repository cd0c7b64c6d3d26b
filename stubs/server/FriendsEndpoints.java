/*
 * Part of the stand-in server (see StubServer): the friends finder on api3.example
 * (GOWebServiceUtils.FF_FRIENDS_LIST and FF_UPDATE_LOCATION). A request names its user by upid in
 * the path and carries the Facebook user as the account login takes it (form field "user"); a
 * user who is not the one that upid was given to, or who declined the friends permission on
 * Facebook ("declined" in users.json), is refused. The server keeps each user's last
 * position (POST .../location/ with data={"latitude","longitude"}; DELETE removes it) and answers
 * {"friends":[...]}: the user's Facebook friends (users.json) who share a position, with the keys
 * the app's Friend reads.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class FriendsEndpoints {

   private static final String PATH = "/friendfinder/festival-2016/user/";
   /** Facebook user id -> {"latitude", "longitude", "last_location_update"}. */
   private static final Map<String, JsonObject> positions = new HashMap<>();

   static void register() {
      StubServer.register( AccountEndpoints.HOST, PATH, FriendsEndpoints::handle );
   }

   private static void handle( StubServer.Request request ) throws IOException {
      String[] parts = request.path.substring( PATH.length() ).split( "/" );
      JsonObject user = AccountEndpoints.user( request );
      String id = user == null ? null : user.get( "id" ).getAsString();
      if( id == null || parts.length != 2 || !parts[0].equals( String.valueOf( AccountEndpoints.upid( id ) ) ) ) {
         request.send( 403, "application/json", "{\"error\":\"unknown user\"}" );
         return;
      }
      if( user.has( "declined" ) && user.getAsJsonArray( "declined" ).contains( new JsonPrimitive( "user_friends" ) ) ) {
         request.send( 403, "application/json", "{\"error\":\"the user declined user_friends on Facebook\"}" );
         return;
      }
      String action = request.method() + " " + parts[1];
      if( action.equals( "POST friends" ) ) {
         request.send( 200, "application/json", friends( user ).toString() );
      } else if( action.equals( "POST location" ) ) {
         JsonObject position = JsonParser.parseString( request.params().get( "data" ) ).getAsJsonObject();
         SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss", Locale.US );
         format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
         position.addProperty( "last_location_update", format.format( new Date() ) );
         synchronized( positions ) {
            positions.put( id, position );
         }
         boolean withFriends = "true".equals( request.params().get( "return_friends" ) );
         request.send( 200, "application/json", withFriends ? friends( user ).toString() : "{}" );
      } else if( action.equals( "DELETE location" ) ) {
         synchronized( positions ) {
            positions.remove( id );
         }
         request.send( 200, "application/json", "{}" );
      } else {
         request.send( 404, "application/json", "{\"error\":\"unknown request " + action + "\"}" );
      }
   }

   /** The user's friends who share their position. */
   private static JsonObject friends( JsonObject user ) throws IOException {
      JsonArray friends = new JsonArray();
      for( JsonElement friendId : user.getAsJsonArray( "friends" ) ) {
         JsonObject position;
         synchronized( positions ) {
            position = positions.get( friendId.getAsString() );
         }
         if( position != null ) {
            JsonObject friend = position.deepCopy();
            friend.addProperty( "upid", String.valueOf( AccountEndpoints.upid( friendId.getAsString() ) ) );
            friend.addProperty( "name", GraphEndpoints.userForId( friendId.getAsString() ).get( "name" ).getAsString() );
            friend.addProperty( "picture", "https://" + GraphEndpoints.HOST + "/" + friendId.getAsString() + "/picture" );
            friends.add( friend );
         }
      }
      JsonObject answer = new JsonObject();
      answer.add( "friends", friends );
      return answer;
   }
}
