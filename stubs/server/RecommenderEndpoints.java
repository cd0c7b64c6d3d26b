/*
 * Part of the stand-in server (see StubServer): the festival's music recommender on api3.example
 * (GOWebServiceUtils.MR_FB_LIKES, MR_USER_RECOMMENDATIONS, MR_RECOMMENDATIONS).
 * - likes/: the Facebook likes of the user (upid given by AccountEndpoints), read from the Graph
 *   stand-in with the access token that is sent.
 * - recommendations/: from the names and favourites that are sent (form field "data"). The
 *   festival's artists and their tags are read from the schedule the app ships
 *   (src/main/sql/10_schedule.sql, its Artists and Tags rows); the tags (genres) of other names from
 *   stubs/server/music.json. A liked or favourite festival artist is a perfect match; every other
 *   festival artist that shares tags with what was sent is recommended, scored by what it shares,
 *   with the names that led to it (most weight first).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RecommenderEndpoints {

   static final String BASE = "/musicrecommender/festival-2016/";
   private static final Pattern VALUE = Pattern.compile( "\\s*('(?:[^']|'')*'|[^,)]*?)\\s*[,)]" );
   private static final Pattern USER_PATH = Pattern.compile( "user-(\\d+)/(likes|recommendations)/" );

   /** A festival artist: id, title, tag titles. */
   static class Artist {
      final int id;
      final String title;
      final Set<String> tags = new HashSet<>();

      Artist( int id, String title ) {
         this.id = id;
         this.title = title;
      }
   }

   /** What was sent and leads to recommendations: a name or a favourite, with its weight and tags. */
   private static class Source {
      final JsonObject from = new JsonObject();
      final Set<String> tags = new HashSet<>();
      int weight;
   }

   static void register() {
      StubServer.register( AccountEndpoints.HOST, BASE, RecommenderEndpoints::handle );
   }

   /** The values of an SQL "INSERT INTO t VALUES (...)" row: text, a number as text, or null. */
   static List<String> values( String row ) {
      List<String> values = new ArrayList<>();
      Matcher m = VALUE.matcher( row );
      int at = row.indexOf( '(' ) + 1;
      while( at < row.length() && m.find( at ) && m.start() == at ) {
         String v = m.group( 1 );
         values.add( v.startsWith( "'" ) ? v.substring( 1, v.length() - 1 ).replace( "''", "'" )
             : v.equalsIgnoreCase( "NULL" ) ? null : v );
         at = m.end();
         if( row.charAt( at - 1 ) == ')' ) break;
      }
      return values;
   }

   /** The festival's artists, read from the shipped schedule's SQL. */
   static List<Artist> festivalArtists() throws IOException {
      Map<String, String> tags = new LinkedHashMap<>();
      List<Artist> artists = new ArrayList<>();
      for( String line : Files.readAllLines( Paths.get( "src/main/sql/10_schedule.sql" ), StandardCharsets.UTF_8 ) ) {
         if( line.startsWith( "INSERT INTO Tags VALUES" ) ) {
            List<String> v = values( line );
            tags.put( v.get( 0 ), v.get( 2 ) );
         } else if( line.startsWith( "INSERT INTO Artists VALUES" ) ) {
            List<String> v = values( line );
            Artist artist = new Artist( Integer.parseInt( v.get( 0 ) ), v.get( 1 ) );
            for( String tag : v.get( 4 ) == null ? new String[0] : v.get( 4 ).split( "," ) ) {
               if( tags.containsKey( tag.trim() ) ) artist.tags.add( tags.get( tag.trim() ) );
            }
            artists.add( artist );
         }
      }
      return artists;
   }

   private static void handle( StubServer.Request request ) throws IOException {
      String path = request.path.substring( BASE.length() );
      Matcher user = USER_PATH.matcher( path );
      JsonObject data;
      try {
         data = JsonParser.parseString( request.params().getOrDefault( "data", "" ) ).getAsJsonObject();
      } catch( RuntimeException e ) {
         request.send( 400, "application/json", "{\"error\":\"bad data\"}" );
         return;
      }
      JsonObject account = null;
      if( user.matches() ) {
         account = AccountEndpoints.user( request );
         if( account == null || AccountEndpoints.upid( account.get( "id" ).getAsString() ) != Integer.parseInt( user.group( 1 ) ) ) {
            request.send( 403, "application/json", "{\"error\":\"unknown user\"}" );
            return;
         }
      }
      if( !request.method().equals( "POST" ) ) {
         request.send( 405, "application/json", "{\"error\":\"POST only\"}" );
      } else if( user.matches() && user.group( 2 ).equals( "likes" ) ) {
         JsonObject fb = GraphEndpoints.userForToken(
             data.getAsJsonObject( "facebook_user" ).get( "access_token" ).getAsString() );
         if( fb == null || !fb.get( "id" ).equals( account.get( "id" ) ) ) {
            request.send( 403, "application/json", "{\"error\":\"Facebook token refused\"}" );
            return;
         }
         JsonObject likes = new JsonObject();
         likes.add( "facebook_likes", GraphEndpoints.likes( fb ) );
         request.send( 200, "application/json", likes.toString() );
      } else if( user.matches() || path.equals( "recommendations/" ) ) {
         JsonObject answer = new JsonObject();
         answer.add( "recommendations", recommend( data ) );
         request.send( 200, "application/json", answer.toString() );
      } else {
         request.send( 404, "application/json", "{\"error\":\"unknown path\"}" );
      }
   }

   private static JsonArray recommend( JsonObject data ) throws IOException {
      List<Artist> artists = festivalArtists();
      Map<String, Source> sources = new LinkedHashMap<>();
      Map<Artist, List<Source>> perfect = new LinkedHashMap<>();
      for( JsonElement like : data.getAsJsonArray( "facebook_likes" ) ) {
         String name = like.getAsJsonObject().get( "name" ).getAsString();
         Source source = sources.get( name.toLowerCase( Locale.ROOT ) );
         if( source == null ) {
            source = new Source();
            source.from.addProperty( "title", name );
            source.from.addProperty( "origin", "likes" );
            Artist artist = null;
            for( Artist a : artists ) if( a.title.equalsIgnoreCase( name ) ) artist = a;
            if( artist != null ) {
               source.tags.addAll( artist.tags );
               perfect.computeIfAbsent( artist, a -> new ArrayList<>() ).add( source );
            } else if( SpotifyRecommenderEndpoints.artistNamed( name ) != null ) {
               for( JsonElement genre : SpotifyRecommenderEndpoints.artistNamed( name ).getAsJsonArray( "genres" ) ) {
                  source.tags.add( genre.getAsString() );
               }
            }
            sources.put( name.toLowerCase( Locale.ROOT ), source );
         }
         source.weight++;
      }
      for( JsonElement favorite : data.getAsJsonArray( "favorites" ) ) {
         JsonObject f = favorite.getAsJsonObject();
         for( Artist artist : artists ) {
            if( f.get( "type" ).getAsInt() == 2 && artist.id == f.get( "id" ).getAsInt() ) {
               Source source = new Source();
               source.from.addProperty( "title", artist.title );
               source.from.addProperty( "origin", "favorites" );
               source.from.addProperty( "id", artist.id );
               source.from.addProperty( "type", 2 );
               source.tags.addAll( artist.tags );
               source.weight = 1;
               sources.put( "favorite:" + artist.id, source );
               perfect.computeIfAbsent( artist, a -> new ArrayList<>() ).add( source );
            }
         }
      }
      int total = 0;
      for( Source source : sources.values() ) total += source.weight;

      JsonArray recommendations = new JsonArray();
      for( Map.Entry<Artist, List<Source>> e : perfect.entrySet() ) {
         recommendations.add( recommendation( e.getKey(), 1.0, true, e.getValue() ) );
      }
      List<JsonObject> others = new ArrayList<>();
      for( Artist artist : artists ) {
         if( perfect.containsKey( artist ) || artist.tags.isEmpty() ) continue;
         Map<Source, Double> shares = new LinkedHashMap<>();
         for( Source source : sources.values() ) {
            Set<String> shared = new HashSet<>( source.tags );
            shared.retainAll( artist.tags );
            if( !shared.isEmpty() ) shares.put( source, source.weight * shared.size() / (double) artist.tags.size() );
         }
         if( shares.isEmpty() ) continue;
         List<Source> from = new ArrayList<>( shares.keySet() );
         from.sort( ( a, b ) -> Double.compare( shares.get( b ), shares.get( a ) ) );
         double score = 0;
         for( double share : shares.values() ) score += share;
         others.add( recommendation( artist, score / total, false, from ) );
      }
      others.sort( ( a, b ) -> Double.compare( b.get( "score" ).getAsDouble(), a.get( "score" ).getAsDouble() ) );
      others.forEach( recommendations::add );
      return recommendations;
   }

   private static JsonObject recommendation( Artist artist, double score, boolean perfectMatch, List<Source> from ) {
      JsonObject r = new JsonObject();
      r.addProperty( "id", artist.id );
      r.addProperty( "type", 2 );
      r.addProperty( "title", artist.title );
      r.addProperty( "score", score );
      r.addProperty( "perfect_match", perfectMatch );
      JsonArray froms = new JsonArray();
      for( Source source : from ) froms.add( source.from );
      r.add( "from", froms );
      return r;
   }
}
