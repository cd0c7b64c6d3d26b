/*
 * Part of the stand-in server (see StubServer): Spotify's Web API on api.spotify.com, as the
 * app's SpotifyUtils and SpotifyService call it (albums, tracks, artists' top tracks, a user's
 * playlist tracks, /v1/me), with the previews and album pictures it links to; and the festival's
 * Spotify token service on api3.example/spotify/ (swap a login code for tokens, refresh a token).
 * Users (with the codes their logins give), artists, albums, tracks and playlists come from
 * stubs/server/catalogue.json; the tokens are the ones this server issued.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SpotifyEndpoints {

   static final String HOST = "api.spotify.com";
   private static final String ROOT = "https://" + HOST;
   private static final long LIFETIME_SECONDS = 3600;
   private static final Pattern PREVIEW = Pattern.compile( "/previews/([^/]+)\\.mp3" );
   private static final Pattern IMAGE = Pattern.compile( "/images/([^/]+)-(640|300|64)\\.png" );

   /** Access token to its user and expiry (ms); refresh token to its user. */
   private static final Map<String, Object[]> accessTokens = new ConcurrentHashMap<>();
   private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

   static void register() {
      StubServer.register( HOST, "/", SpotifyEndpoints::webApi );
      StubServer.register( "api3.example", "/spotify/", SpotifyEndpoints::tokenService );
   }

   private static void tokenService( StubServer.Request request ) throws IOException {
      Map<String, String> params = request.params();
      String userId = null;
      boolean swap = request.path.equals( "/spotify/swap" );
      if( !request.method().equals( "POST" ) ) {
         request.send( 405, "application/json", "{\"error\":\"method_not_allowed\"}" );
         return;
      } else if( swap ) {
         for( JsonElement user : Catalogue.get().getAsJsonObject( "spotify" ).getAsJsonArray( "users" ) ) {
            JsonElement code = user.getAsJsonObject().get( "code" );
            if( code != null && code.getAsString().equals( params.get( "code" ) ) ) userId = user.getAsJsonObject().get( "id" ).getAsString();
         }
      } else if( request.path.equals( "/spotify/refresh" ) && params.get( "refresh_token" ) != null ) {
         userId = refreshTokens.get( params.get( "refresh_token" ) );
      }
      if( userId == null ) {
         request.send( 400, "application/json", "{\"error\":\"invalid_grant\"}" );
         return;
      }
      String token = UUID.randomUUID().toString();
      accessTokens.put( token, new Object[]{userId, System.currentTimeMillis() + LIFETIME_SECONDS * 1000} );
      JsonObject json = new JsonObject();
      json.addProperty( "access_token", token );
      json.addProperty( "token_type", "Bearer" );
      json.addProperty( "expires_in", LIFETIME_SECONDS );
      if( swap ) {
         String refresh = UUID.randomUUID().toString();
         refreshTokens.put( refresh, userId );
         json.addProperty( "refresh_token", refresh );
      }
      request.send( 200, "application/json", json.toString() );
   }

   static void webApi( StubServer.Request request ) throws IOException {
      String[] parts = request.path.replaceFirst( "^/", "" ).split( "/" );
      Matcher preview = PREVIEW.matcher( request.path );
      Matcher image = IMAGE.matcher( request.path );
      // Previews and album pictures are served by this stub on the API host, the pictures as
      // one-colour PNGs; Spotify links them from its own media hosts, with album pictures as JPEG
      // files.
      if( preview.matches() ) {
         JsonObject track = Catalogue.find( "spotify", "tracks", preview.group( 1 ) );
         if( track != null && track.get( "preview" ).getAsBoolean() ) {
            Catalogue.sendAudio( request );
         } else {
            error( request, 404, "non existing id" );
         }
      } else if( image.matches() && Catalogue.find( "spotify", "albums", image.group( 1 ) ) != null ) {
         int size = Integer.parseInt( image.group( 2 ) );
         Catalogue.sendPicture( request, Color.decode( Catalogue.find( "spotify", "albums", image.group( 1 ) ).get( "color" ).getAsString() ),
             size, size );
      } else if( parts.length < 2 || !parts[0].equals( "v1" ) ) {
         error( request, 404, "Service not found" );
      } else if( parts.length == 2 && parts[1].equals( "me" ) ) {
         JsonObject user = user( request );
         if( user != null ) {
            // Only id, product, type and uri are given here; Spotify's user object also carries
            // fields such as display_name, external_urls and href.
            JsonObject me = new JsonObject();
            me.addProperty( "id", user.get( "id" ).getAsString() );
            me.addProperty( "product", user.get( "product" ).getAsString() );
            me.addProperty( "type", "user" );
            me.addProperty( "uri", "spotify:user:" + user.get( "id" ).getAsString() );
            request.send( 200, "application/json", me.toString() );
         }
      } else if( parts.length == 3 && parts[1].equals( "albums" ) && Catalogue.find( "spotify", "albums", parts[2] ) != null ) {
         JsonObject album = album( parts[2] );
         JsonArray items = new JsonArray();
         for( JsonElement track : tracks( "album", parts[2] ) ) {
            JsonObject simplified = track( track.getAsJsonObject() );
            simplified.remove( "album" );
            items.add( simplified );
         }
         JsonObject page = new JsonObject();
         page.add( "items", items );
         // The page here holds only items and total, without the href, limit, offset, next and
         // previous fields of Spotify's paging object.
         page.addProperty( "total", items.size() );
         album.add( "tracks", page );
         request.send( 200, "application/json", album.toString() );
      } else if( parts.length == 3 && parts[1].equals( "tracks" ) && Catalogue.find( "spotify", "tracks", parts[2] ) != null ) {
         request.send( 200, "application/json", track( Catalogue.find( "spotify", "tracks", parts[2] ) ).toString() );
      } else if( parts.length == 4 && parts[1].equals( "artists" ) && parts[3].equals( "top-tracks" )
          && Catalogue.find( "spotify", "artists", parts[2] ) != null ) {
         if( request.params().get( "country" ) == null ) {
            error( request, 400, "Missing country parameter" );
            return;
         }
         List<JsonObject> top = tracks( "artists", parts[2] );
         top.sort( ( a, b ) -> b.get( "popularity" ).getAsInt() - a.get( "popularity" ).getAsInt() );
         JsonArray tracks = new JsonArray();
         for( JsonObject track : top.subList( 0, Math.min( 10, top.size() ) ) ) tracks.add( track( track ) );
         JsonObject json = new JsonObject();
         json.add( "tracks", tracks );
         request.send( 200, "application/json", json.toString() );
      } else if( parts.length == 6 && parts[1].equals( "users" ) && parts[3].equals( "playlists" ) && parts[5].equals( "tracks" ) ) {
         if( user( request ) == null ) return;
         JsonObject playlist = Catalogue.find( "spotify", "playlists", parts[4] );
         if( playlist == null || !playlist.get( "owner" ).getAsString().equals( parts[2] ) ) {
            error( request, 404, "Not found." );
            return;
         }
         JsonArray items = new JsonArray();
         for( JsonElement id : playlist.getAsJsonArray( "tracks" ) ) {
            // Each item holds only its track, without the added_at and added_by fields that
            // Spotify gives with playlist tracks.
            JsonObject item = new JsonObject();
            item.add( "track", track( Catalogue.find( "spotify", "tracks", id.getAsString() ) ) );
            items.add( item );
         }
         JsonObject json = new JsonObject();
         json.add( "items", items );
         // Like the album's tracks, this page has no href, limit, offset, next or previous fields,
         // unlike Spotify's paging object.
         json.addProperty( "total", items.size() );
         request.send( 200, "application/json", json.toString() );
      } else {
         error( request, 404, "non existing id" );
      }
   }

   /** The catalogue user whose token the request carries; else answers 401 and gives null. */
   private static JsonObject user( StubServer.Request request ) throws IOException {
      return user( request, Catalogue.get().getAsJsonObject( "spotify" ).getAsJsonArray( "users" ) );
   }

   /**
    * The one of users whose token the request carries: a live token this server issued to its id,
    * or its own "token"; else answers 401 and gives null.
    */
   static JsonObject user( StubServer.Request request, JsonArray users ) throws IOException {
      String header = request.header( "Authorization" );
      String token = header == null ? null : header.replaceFirst( "^Bearer ", "" );
      Object[] issued = token == null ? null : accessTokens.get( token );
      boolean live = issued != null && System.currentTimeMillis() < (Long) issued[1];
      for( JsonElement e : users ) {
         JsonObject user = e.getAsJsonObject();
         if( live ? user.get( "id" ).getAsString().equals( issued[0] )
             : token != null && user.has( "token" ) && user.get( "token" ).getAsString().equals( token ) ) return user;
      }
      error( request, 401, header == null ? "No token provided" : issued != null && !live ? "The access token expired" : "Invalid access token" );
      return null;
   }

   /** The catalogue's tracks whose field (album, or artists list) holds id. */
   private static List<JsonObject> tracks( String field, String id ) throws IOException {
      List<JsonObject> tracks = new ArrayList<>();
      for( JsonElement e : Catalogue.get().getAsJsonObject( "spotify" ).getAsJsonArray( "tracks" ) ) {
         JsonElement value = e.getAsJsonObject().get( field );
         if( value.isJsonArray() ? value.getAsJsonArray().contains( new JsonPrimitive( id ) ) : value.getAsString().equals( id ) ) {
            tracks.add( e.getAsJsonObject() );
         }
      }
      return tracks;
   }

   private static JsonObject album( String id ) throws IOException {
      JsonObject entry = Catalogue.find( "spotify", "albums", id );
      JsonObject album = new JsonObject();
      album.addProperty( "id", id );
      album.addProperty( "name", entry.get( "name" ).getAsString() );
      album.addProperty( "uri", "spotify:album:" + id );
      JsonArray images = new JsonArray();
      for( int size : new int[]{640, 300, 64} ) {
         JsonObject image = new JsonObject();
         image.addProperty( "url", ROOT + "/images/" + id + "-" + size + ".png" );
         image.addProperty( "width", size );
         image.addProperty( "height", size );
         images.add( image );
      }
      album.add( "images", images );
      return album;
   }

   private static JsonObject track( JsonObject entry ) throws IOException {
      String id = entry.get( "id" ).getAsString();
      // The track built below lacks fields of Spotify's track object such as type, href, explicit,
      // disc_number and track_number.
      JsonObject track = new JsonObject();
      track.addProperty( "id", id );
      track.addProperty( "name", entry.get( "name" ).getAsString() );
      track.addProperty( "uri", "spotify:track:" + id );
      track.addProperty( "duration_ms", entry.get( "duration_ms" ).getAsLong() );
      track.addProperty( "popularity", entry.get( "popularity" ).getAsInt() );
      track.addProperty( "preview_url", entry.get( "preview" ).getAsBoolean() ? ROOT + "/previews/" + id + ".mp3" : null );
      JsonObject external = new JsonObject();
      external.addProperty( "spotify", "https://open.spotify.com/track/" + id );
      track.add( "external_urls", external );
      JsonArray artists = new JsonArray();
      for( JsonElement artistId : entry.getAsJsonArray( "artists" ) ) {
         JsonObject artist = new JsonObject();
         artist.addProperty( "id", artistId.getAsString() );
         artist.addProperty( "name", Catalogue.find( "spotify", "artists", artistId.getAsString() ).get( "name" ).getAsString() );
         artist.addProperty( "uri", "spotify:artist:" + artistId.getAsString() );
         artists.add( artist );
      }
      track.add( "artists", artists );
      track.add( "album", album( entry.get( "album" ).getAsString() ) );
      return track;
   }

   private static void error( StubServer.Request request, int status, String message ) throws IOException {
      JsonObject error = new JsonObject();
      error.addProperty( "status", status );
      error.addProperty( "message", message );
      JsonObject json = new JsonObject();
      json.add( "error", error );
      request.send( status, "application/json", json.toString() );
   }
}
