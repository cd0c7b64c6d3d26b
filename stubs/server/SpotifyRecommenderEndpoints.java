/*
 * Part of the stand-in server (see StubServer): the calls of the Spotify Web API (api.spotify.com)
 * that the music recommender makes: a user's saved tracks, artist search, an artist's top tracks,
 * a user's playlists, playlist creation and the replacement of a playlist's tracks. Artists and
 * their tracks (with popularity), and users with their tokens, saved tracks and playlists, come
 * from stubs/server/music.json; playlists are then kept and changed as they are sent. A token the
 * festival's token service (SpotifyEndpoints) issued stands for its user of the same id.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class SpotifyRecommenderEndpoints {

   static final String HOST = "api.spotify.com";
   private static JsonObject music;

   static void register() {
      StubServer.register( HOST, "/v1/me/tracks", SpotifyRecommenderEndpoints::savedTracks );
      StubServer.register( HOST, "/v1/search", SpotifyRecommenderEndpoints::search );
      StubServer.register( HOST, "/v1/artists/", orPlayer( SpotifyRecommenderEndpoints::topTracks ) );
      StubServer.register( HOST, "/v1/users/", orPlayer( SpotifyRecommenderEndpoints::playlists ) );
   }

   /**
    * A call for what the audio player's stand-in (SpotifyEndpoints) serves goes to it: the top
    * tracks of an artist not in music.json, a playlist's tracks read.
    */
   private static StubServer.Endpoint orPlayer( final StubServer.Endpoint endpoint ) {
      return request -> {
         String[] parts = request.path.split( "/" );
         if( parts[2].equals( "artists" ) ? parts.length > 3 && find( "artists", "id", parts[3] ) == null
             : parts.length == 7 && parts[6].equals( "tracks" ) && request.method().equals( "GET" ) ) {
            SpotifyEndpoints.webApi( request );
         } else {
            endpoint.handle( request );
         }
      };
   }

   /** stubs/server/music.json, read once; its playlists change as requests change them. */
   static synchronized JsonObject music() throws IOException {
      if( music == null ) music = Catalogue.read( "music.json" ).getAsJsonObject();
      return music;
   }

   /**
    * Ids and names compare ignoring case here, so a request for an artist id in any letter case
    * finds it, whereas Spotify ids are case-sensitive.
    */
   private static JsonObject find( String list, String key, String value ) throws IOException {
      for( JsonElement e : music().getAsJsonArray( list ) ) {
         if( e.getAsJsonObject().get( key ).getAsString().equalsIgnoreCase( value ) ) return e.getAsJsonObject();
      }
      return null;
   }

   /** The catalogue's artist of that name, or null. */
   static JsonObject artistNamed( String name ) throws IOException {
      return find( "artists", "name", name );
   }

   private static JsonObject artistJson( JsonObject artist ) {
      JsonObject json = new JsonObject();
      json.add( "id", artist.get( "id" ) );
      json.add( "name", artist.get( "name" ) );
      json.add( "genres", artist.get( "genres" ) );
      json.addProperty( "uri", "spotify:artist:" + artist.get( "id" ).getAsString() );
      return json;
   }

   /** A track given as "artistId:index". */
   private static JsonObject track( String ref ) throws IOException {
      String[] parts = ref.split( ":" );
      JsonObject artist = find( "artists", "id", parts[0] );
      JsonArray data = artist.getAsJsonArray( "tracks" ).get( Integer.parseInt( parts[1] ) ).getAsJsonArray();
      JsonObject track = new JsonObject();
      track.addProperty( "id", parts[0] + "t" + parts[1] );
      track.add( "name", data.get( 0 ) );
      track.add( "popularity", data.get( 1 ) );
      track.addProperty( "uri", "spotify:track:" + parts[0] + "t" + parts[1] );
      JsonArray artists = new JsonArray();
      artists.add( artistJson( artist ) );
      track.add( "artists", artists );
      return track;
   }

   /** The user whose token (of music.json or issued) the request carries, or null after answering 401. */
   private static JsonObject user( StubServer.Request request ) throws IOException {
      return SpotifyEndpoints.user( request, music().getAsJsonArray( "spotify_users" ) );
   }

   private static int param( Map<String, String> params, String name, int fallback ) {
      return params.containsKey( name ) ? Integer.parseInt( params.get( name ) ) : fallback;
   }

   private static void savedTracks( StubServer.Request request ) throws IOException {
      JsonObject user = user( request );
      if( user == null ) return;
      Map<String, String> params = request.params();
      int limit = param( params, "limit", 20 );
      int offset = param( params, "offset", 0 );
      JsonArray saved = user.getAsJsonArray( "saved" );
      JsonArray items = new JsonArray();
      // Any limit is served here, and each item carries only its track; Spotify caps limit at 50
      // and also gives each saved item an added_at time.
      for( int i = offset; i < saved.size() && i < offset + limit; i++ ) {
         JsonObject item = new JsonObject();
         item.add( "track", track( saved.get( i ).getAsString() ) );
         items.add( item );
      }
      JsonObject page = new JsonObject();
      page.add( "items", items );
      page.addProperty( "limit", limit );
      page.addProperty( "offset", offset );
      page.addProperty( "total", saved.size() );
      request.send( 200, "application/json", page.toString() );
   }

   /** Artists sharing a word of the query with their name. */
   private static void search( StubServer.Request request ) throws IOException {
      if( user( request ) == null ) return;
      Map<String, String> params = request.params();
      String q = params.getOrDefault( "q", "" ).toLowerCase( Locale.ROOT );
      JsonArray items = new JsonArray();
      // Any type other than artist gives an empty artist list here, while Spotify answers a search
      // without type with 400 and searches whatever other types it names.
      if( "artist".equals( params.get( "type" ) ) ) {
         for( JsonElement e : music().getAsJsonArray( "artists" ) ) {
            List<String> words = new ArrayList<>();
            for( String word : e.getAsJsonObject().get( "name" ).getAsString().toLowerCase( Locale.ROOT ).split( "\\s+" ) ) {
               if( word.length() > 2 && !word.equals( "the" ) ) words.add( word );
            }
            for( String word : q.split( "\\s+" ) ) {
               if( words.contains( word ) ) {
                  items.add( artistJson( e.getAsJsonObject() ) );
                  break;
               }
            }
         }
      }
      JsonObject artists = new JsonObject();
      artists.add( "items", items );
      artists.addProperty( "total", items.size() );
      JsonObject result = new JsonObject();
      result.add( "artists", artists );
      request.send( 200, "application/json", result.toString() );
   }

   /** /v1/artists/{id}/top-tracks: the artist's tracks, most popular first. */
   private static void topTracks( StubServer.Request request ) throws IOException {
      String[] parts = request.path.split( "/" );
      JsonObject artist = parts.length == 5 && parts[4].equals( "top-tracks" ) ? find( "artists", "id", parts[3] ) : null;
      if( artist == null || !request.params().containsKey( "country" ) ) {
         request.send( artist == null ? 404 : 400, "application/json", "{\"error\":{\"message\":\"non existing id or no country\"}}" );
         return;
      }
      // Every track the artist has in the catalogue is returned, where Spotify's top tracks give
      // at most ten.
      List<JsonObject> tracks = new ArrayList<>();
      for( int i = 0; i < artist.getAsJsonArray( "tracks" ).size(); i++ ) {
         tracks.add( track( parts[3] + ":" + i ) );
      }
      tracks.sort( ( a, b ) -> b.get( "popularity" ).getAsInt() - a.get( "popularity" ).getAsInt() );
      JsonArray array = new JsonArray();
      tracks.forEach( array::add );
      JsonObject result = new JsonObject();
      result.add( "tracks", array );
      request.send( 200, "application/json", result.toString() );
   }

   private static JsonObject playlistJson( JsonObject user, int index ) {
      JsonObject playlist = user.getAsJsonArray( "playlists" ).get( index ).getAsJsonObject();
      String id = "pl" + index;
      JsonObject json = new JsonObject();
      json.addProperty( "id", id );
      json.add( "name", playlist.get( "name" ) );
      json.add( "public", playlist.get( "public" ) );
      json.addProperty( "uri", "spotify:user:" + user.get( "id" ).getAsString() + ":playlist:" + id );
      JsonObject tracks = new JsonObject();
      tracks.addProperty( "total", playlist.getAsJsonArray( "tracks" ).size() );
      json.add( "tracks", tracks );
      return json;
   }

   /**
    * /v1/users/{user}/playlists: GET lists them, POST {"name","public"} creates one;
    * /v1/users/{user}/playlists/{id}/tracks: PUT {"uris"} replaces its tracks. Only the token's
    * own user.
    */
   private static void playlists( StubServer.Request request ) throws IOException {
      JsonObject user = user( request );
      if( user == null ) return;
      String[] parts = request.path.split( "/" );
      // Another user's playlists are refused with 403 here, though Spotify lists a user's public
      // playlists to any valid token.
      if( parts.length < 5 || !parts[3].equals( user.get( "id" ).getAsString() ) || !parts[4].equals( "playlists" ) ) {
         request.send( 403, "application/json", "{\"error\":{\"status\":403,\"message\":\"Not your playlists\"}}" );
         return;
      }
      synchronized( SpotifyRecommenderEndpoints.class ) {
         JsonArray playlists = user.getAsJsonArray( "playlists" );
         if( parts.length == 5 && request.method().equals( "GET" ) ) {
            int limit = param( request.params(), "limit", 20 );
            JsonArray items = new JsonArray();
            // offset is ignored here, so only the first page can ever be read, unlike Spotify,
            // which pages a user's playlists with offset.
            for( int i = 0; i < playlists.size() && i < limit; i++ ) items.add( playlistJson( user, i ) );
            JsonObject page = new JsonObject();
            page.add( "items", items );
            page.addProperty( "total", playlists.size() );
            request.send( 200, "application/json", page.toString() );
         } else if( parts.length == 5 && request.method().equals( "POST" ) ) {
            JsonObject sent = JsonParser.parseString( request.bodyText() ).getAsJsonObject();
            JsonObject playlist = new JsonObject();
            playlist.add( "name", sent.get( "name" ) );
            // A body without public stores no value here, whereas Spotify makes such a playlist
            // public.
            playlist.add( "public", sent.get( "public" ) );
            playlist.add( "tracks", new JsonArray() );
            playlists.add( playlist );
            request.send( 201, "application/json", playlistJson( user, playlists.size() - 1 ).toString() );
         } else if( parts.length == 7 && parts[6].equals( "tracks" ) && request.method().equals( "PUT" )
             && parts[5].matches( "pl\\d+" ) && Integer.parseInt( parts[5].substring( 2 ) ) < playlists.size() ) {
            JsonArray tracks = new JsonArray();
            for( JsonElement uri : JsonParser.parseString( request.bodyText() ).getAsJsonObject().getAsJsonArray( "uris" ) ) {
               String id = uri.getAsString().replaceFirst( "^spotify:track:", "" );
               tracks.add( id.replaceFirst( "t(\\d+)$", ":$1" ) );
            }
            playlists.get( Integer.parseInt( parts[5].substring( 2 ) ) ).getAsJsonObject().add( "tracks", tracks );
            request.send( 201, "application/json", "{\"snapshot_id\":\"" + tracks.hashCode() + "\"}" );
         } else {
            request.send( 404, "application/json", "{\"error\":{\"status\":404,\"message\":\"Not found\"}}" );
         }
      }
   }
}
