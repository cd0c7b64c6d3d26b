/*
 * Part of the stand-in server (see StubServer): the SoundCloud API on api.soundcloud.com (plain
 * http), as the app's SoundcloudService calls it: resolve.json turns a page URL into its resource
 * (a user's tracks, a set, a track) by a redirect; tracks carry their stream, artwork and user.
 * Users, tracks and sets come from stubs/server/catalogue.json.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SoundcloudEndpoints {

   static final String HOST = "api.soundcloud.com";
   private static final String ROOT = "http://" + HOST;
   private static final Pattern PAGE = Pattern.compile( "https?://(www\\.)?soundcloud\\.com/([^/]+)/?(.*?)/?" );
   private static final Pattern PICTURE = Pattern.compile( "/(artworks|avatars)/(\\d+)-(large|t300x300)\\.png" );

   static void register() {
      StubServer.register( HOST, "/", SoundcloudEndpoints::handle );
   }

   private static void handle( StubServer.Request request ) throws IOException {
      String clientId = request.params().get( "client_id" );
      String path = request.path.replaceFirst( "\\.json$", "" );
      String[] parts = path.replaceFirst( "^/", "" ).split( "/" );
      Matcher picture = PICTURE.matcher( request.path );
      // Artwork and avatar pictures are served here on the API host as one-colour PNGs, and they
      // need no client_id; SoundCloud links its pictures as JPEG files on its image hosts instead.
      if( picture.matches() ) {
         boolean artwork = picture.group( 1 ).equals( "artworks" );
         JsonObject entry = Catalogue.find( "soundcloud", artwork ? "tracks" : "users", picture.group( 2 ) );
         String color = artwork ? "artwork" : "avatar";
         if( entry == null || !entry.has( color ) ) {
            error( request, 404, "404 - Not Found" );
         } else {
            int size = picture.group( 3 ).equals( "large" ) ? 100 : 300;
            Catalogue.sendPicture( request, Color.decode( entry.get( color ).getAsString() ), size, size );
         }
      } else if( clientId == null || clientId.isEmpty() ) {
         error( request, 401, "401 - Unauthorized" );
      } else if( parts[0].equals( "resolve" ) ) {
         String resource = resolve( request.params().get( "url" ) );
         if( resource == null ) {
            error( request, 404, "404 - Not Found" );
         } else {
            request.exchange.getResponseHeaders().set( "Location", ROOT + resource + "?client_id=" + clientId );
            request.send( 302, "application/json", "{\"status\":\"302 - Found\",\"location\":\"" + ROOT + resource + "\"}" );
         }
      } else if( parts.length == 3 && parts[0].equals( "users" ) && parts[2].equals( "tracks" )
          && Catalogue.find( "soundcloud", "users", parts[1] ) != null ) {
         JsonArray tracks = new JsonArray();
         for( JsonElement track : Catalogue.get().getAsJsonObject( "soundcloud" ).getAsJsonArray( "tracks" ) ) {
            if( track.getAsJsonObject().get( "user" ).getAsString().equals( parts[1] ) ) tracks.add( track( track.getAsJsonObject() ) );
         }
         request.send( 200, "application/json", tracks.toString() );
      } else if( parts.length == 2 && parts[0].equals( "playlists" ) && Catalogue.find( "soundcloud", "playlists", parts[1] ) != null ) {
         JsonObject set = Catalogue.find( "soundcloud", "playlists", parts[1] );
         JsonObject json = new JsonObject();
         json.addProperty( "kind", "playlist" );
         json.addProperty( "id", set.get( "id" ).getAsInt() );
         json.addProperty( "title", set.get( "title" ).getAsString() );
         json.add( "user", user( set.get( "user" ).getAsString() ) );
         JsonArray tracks = new JsonArray();
         for( JsonElement id : set.getAsJsonArray( "tracks" ) ) {
            tracks.add( track( Catalogue.find( "soundcloud", "tracks", id.getAsString() ) ) );
         }
         json.add( "tracks", tracks );
         request.send( 200, "application/json", json.toString() );
      } else if( parts[0].equals( "tracks" ) && parts.length >= 2 && Catalogue.find( "soundcloud", "tracks", parts[1] ) != null ) {
         JsonObject track = Catalogue.find( "soundcloud", "tracks", parts[1] );
         if( parts.length == 2 ) {
            request.send( 200, "application/json", track( track ).toString() );
         } else if( parts.length == 3 && parts[2].equals( "stream" ) && !track.has( "streamable" ) ) {
            // The stream is sent here as the audio body itself, whereas SoundCloud's stream URL
            // answers with a redirect to the media file on another host.
            Catalogue.sendAudio( request );
         } else {
            error( request, 404, "404 - Not Found" );
         }
      } else {
         error( request, 404, "404 - Not Found" );
      }
   }

   /** The API path of the resource a soundcloud.com page shows, or null. */
   private static String resolve( String url ) throws IOException {
      Matcher page = url == null ? null : PAGE.matcher( url );
      if( page == null || !page.matches() ) return null;
      JsonObject user = null;
      for( JsonElement e : Catalogue.get().getAsJsonObject( "soundcloud" ).getAsJsonArray( "users" ) ) {
         if( e.getAsJsonObject().get( "permalink" ).getAsString().equals( page.group( 2 ) ) ) user = e.getAsJsonObject();
      }
      if( user == null ) return null;
      String userId = user.get( "id" ).getAsString();
      String[] rest = page.group( 3 ).split( "/" );
      if( rest.length == 1 && rest[0].equals( "tracks" ) ) return "/users/" + userId + "/tracks";
      String list = rest.length == 2 && rest[0].equals( "sets" ) ? "playlists" : rest.length == 1 ? "tracks" : null;
      if( list == null ) return null;
      for( JsonElement e : Catalogue.get().getAsJsonObject( "soundcloud" ).getAsJsonArray( list ) ) {
         JsonObject o = e.getAsJsonObject();
         if( o.get( "user" ).getAsString().equals( userId ) && o.get( "permalink" ).getAsString().equals( rest[rest.length - 1] ) ) {
            return "/" + list + "/" + o.get( "id" ).getAsString();
         }
      }
      return null;
   }

   private static JsonObject track( JsonObject entry ) throws IOException {
      String id = entry.get( "id" ).getAsString();
      JsonObject user = user( entry.get( "user" ).getAsString() );
      // The track holds only the fields built below; SoundCloud's track objects carry many more,
      // such as description and playback_count.
      JsonObject track = new JsonObject();
      track.addProperty( "kind", "track" );
      track.addProperty( "id", entry.get( "id" ).getAsInt() );
      track.addProperty( "title", entry.get( "title" ).getAsString() );
      track.addProperty( "duration", entry.get( "duration" ).getAsLong() );
      track.addProperty( "streamable", !entry.has( "streamable" ) );
      track.addProperty( "permalink_url", user.get( "permalink_url" ).getAsString() + "/" + entry.get( "permalink" ).getAsString() );
      track.addProperty( "stream_url", ROOT + "/tracks/" + id + "/stream" );
      track.add( "artwork_url", entry.has( "artwork" ) ? new JsonPrimitive( ROOT + "/artworks/" + id + "-large.png" ) : JsonNull.INSTANCE );
      track.add( "user", user );
      return track;
   }

   private static JsonObject user( String id ) throws IOException {
      JsonObject entry = Catalogue.find( "soundcloud", "users", id );
      JsonObject user = new JsonObject();
      user.addProperty( "id", entry.get( "id" ).getAsInt() );
      user.addProperty( "username", entry.get( "username" ).getAsString() );
      user.addProperty( "permalink_url", "https://soundcloud.com/" + entry.get( "permalink" ).getAsString() );
      user.add( "avatar_url", entry.has( "avatar" ) ? new JsonPrimitive( ROOT + "/avatars/" + id + "-large.png" ) : JsonNull.INSTANCE );
      return user;
   }

   private static void error( StubServer.Request request, int status, String message ) throws IOException {
      request.send( status, "application/json", "{\"errors\":[{\"error_message\":\"" + message + "\"}]}" );
   }
}
