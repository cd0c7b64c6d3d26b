/*
 * Part of the stand-in server (see StubServer): the Facebook Graph API on graph.facebook.com, as
 * the Facebook SDK and the app call it (/me, /me/likes, pictures). Users, their tokens, friends
 * and likes come from stubs/server/users.json.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

class GraphEndpoints {

   static final String HOST = "graph.facebook.com";
   private static JsonArray users;

   static void register() {
      StubServer.register( HOST, "/", GraphEndpoints::handle );
   }

   static synchronized JsonArray users() throws IOException {
      if( users == null ) users = Catalogue.read( "users.json" ).getAsJsonArray();
      return users;
   }

   /** The user a token was issued to, or null. */
   static JsonObject userForToken( String token ) throws IOException {
      for( JsonElement user : users() ) {
         if( user.getAsJsonObject().get( "token" ).getAsString().equals( token ) ) return user.getAsJsonObject();
      }
      return null;
   }

   static JsonObject userForId( String id ) throws IOException {
      for( JsonElement user : users() ) {
         if( user.getAsJsonObject().get( "id" ).getAsString().equals( id ) ) return user.getAsJsonObject();
      }
      return null;
   }

   /** The pages a user likes: [{"name"}]. */
   static JsonArray likes( JsonObject user ) {
      JsonArray likes = new JsonArray();
      for( JsonElement name : user.getAsJsonArray( "likes" ) ) {
         JsonObject like = new JsonObject();
         like.add( "name", name );
         likes.add( like );
      }
      return likes;
   }

   private static void handle( StubServer.Request request ) throws IOException {
      // Paths may carry an API version first: /v2.2/me
      String path = request.path.replaceFirst( "^/v\\d+\\.\\d+", "" );
      String[] parts = path.replaceFirst( "^/", "" ).split( "/" );
      if( parts.length == 2 && parts[1].equals( "picture" ) && userForId( parts[0] ) != null ) {
         // This stub answers a picture request with the PNG bytes straight away, while the Graph
         // API by default answers /<id>/picture with a redirect to the image's own address.
         request.send( 200, "image/png", picture() );
         return;
      }
      JsonObject user = userForToken( request.params().get( "access_token" ) );
      if( user == null ) {
         request.send( 400, "application/json",
             "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}" );
      } else if( parts.length == 1 && parts[0].equals( "me" ) ) {
         JsonObject me = new JsonObject();
         me.addProperty( "id", user.get( "id" ).getAsString() );
         me.addProperty( "name", user.get( "name" ).getAsString() );
         request.send( 200, "application/json", me.toString() );
      } else if( parts.length == 2 && parts[0].equals( "me" ) && parts[1].equals( "likes" ) ) {
         JsonObject likes = new JsonObject();
         likes.add( "data", likes( user ) );
         request.send( 200, "application/json", likes.toString() );
      } else {
         request.send( 404, "application/json", "{\"error\":{\"message\":\"Unknown path " + path + "\"}}" );
      }
   }

   /** A user's picture: a 1x1 grey PNG. */
   private static byte[] picture() {
      return java.util.Base64.getDecoder().decode(
          "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGNoaGj4DwAFhAKAjM1mJgAAAABJRU5ErkJggg==" );
   }
}
