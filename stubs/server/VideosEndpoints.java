/*
 * Part of the stand-in server (see StubServer): the festival's videos list on api1.example
 * (videos/festival-2016/list/lang-<language>/<key>/, from stubs/server/videos.json by language),
 * the YouTube Data API v3 playlistItems on www.googleapis.com (from stubs/server/playlists.json by
 * playlist id, with its part, fields and maxResults), and the thumbnails both name on
 * images.example (videos/<name>.png, youtube/<videoId>/<size>.jpg), drawn from their name.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


class VideosEndpoints {

   private static final Pattern VIDEOS = Pattern.compile( "/videos/festival-2016/list/lang-(\\d+)/([^/]+)/" );
   private static final String THUMBNAILS = "https://images.example/youtube/";

   static void register() {
      StubServer.register( "api1.example", "/videos/", VideosEndpoints::videos );
      StubServer.register( "www.googleapis.com", "/youtube/v3/playlistItems", VideosEndpoints::playlistItems );
      StubServer.register( "images.example", "/videos/", VideosEndpoints::thumbnail );
      StubServer.register( "images.example", "/youtube/", VideosEndpoints::thumbnail );
   }

   /** The language's list, as stored; an unknown language or path is not found. */
   private static void videos( StubServer.Request request ) throws IOException {
      Matcher m = VIDEOS.matcher( request.path );
      JsonElement list = m.matches() ? Catalogue.read( "videos.json" ).getAsJsonObject().get( m.group( 1 ) ) : null;
      if( list == null ) {
         request.send( 404, "application/json", "{\"error\":\"not found\"}" );
      } else {
         request.send( 200, "application/json", list.toString() );
      }
   }

   private static void playlistItems( StubServer.Request request ) throws IOException {
      Map<String, String> params = request.params();
      String playlistId = params.get( "playlistId" );
      JsonElement videos = playlistId == null ? null : Catalogue.read( "playlists.json" ).getAsJsonObject().get( playlistId );
      if( params.get( "key" ) == null || params.get( "key" ).isEmpty() ) {
         youtubeError( request, 403, "forbidden", "The request is missing a valid API key.", "key" );
      } else if( params.get( "part" ) == null ) {
         youtubeError( request, 400, "required", "Required parameter: part", "part" );
      } else if( videos == null ) {
         youtubeError( request, 404, "playlistNotFound",
             "The playlist identified with the request's playlistId parameter cannot be found.", "playlistId" );
      } else {
         // A maxResults above 50 is cut to 50 items here while resultsPerPage still echoes the
         // number asked; YouTube refuses a value outside 0 to 50 with an error.
         int max = params.containsKey( "maxResults" ) ? Integer.parseInt( params.get( "maxResults" ) ) : 5;
         JsonArray all = videos.getAsJsonArray();
         JsonArray items = new JsonArray();
         for( int i = 0; i < all.size() && i < Math.min( max, 50 ); i++ ) {
            items.add( playlistItem( all.get( i ).getAsJsonObject(), playlistId, i, params.get( "part" ) ) );
         }
         // Only the first page is served: no nextPageToken is given and a pageToken parameter is
         // ignored, unlike YouTube, which pages through the whole playlist.
         JsonObject page = new JsonObject();
         page.addProperty( "totalResults", all.size() );
         page.addProperty( "resultsPerPage", max );
         JsonObject answer = new JsonObject();
         answer.addProperty( "kind", "youtube#playlistItemListResponse" );
         answer.add( "pageInfo", page );
         answer.add( "items", items );
         String fields = params.get( "fields" );
         JsonElement body = fields == null ? answer : select( answer, fields, new int[]{0} );
         request.send( 200, "application/json", body.toString() );
      }
   }

   /** A playlistItem resource with the parts asked for ("snippet", "id"). */
   private static JsonObject playlistItem( JsonObject video, String playlistId, int position, String part ) {
      String videoId = video.get( "videoId" ).getAsString();
      JsonObject item = new JsonObject();
      item.addProperty( "kind", "youtube#playlistItem" );
      item.addProperty( "id", playlistId + "." + videoId );
      // Only snippet adds anything here; other parts YouTube fills, such as contentDetails and
      // status, are ignored, and no etag is sent.
      if( part.contains( "snippet" ) ) {
         JsonObject thumbnails = new JsonObject();
         String[][] sizes = {{"default", "120", "90", ""}, {"medium", "320", "180", "mq"}, {"high", "480", "360", "hq"}};
         for( String[] size : sizes ) {
            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty( "url", THUMBNAILS + videoId + "/" + size[3] + "default.jpg" );
            thumbnail.addProperty( "width", Integer.parseInt( size[1] ) );
            thumbnail.addProperty( "height", Integer.parseInt( size[2] ) );
            thumbnails.add( size[0], thumbnail );
         }
         JsonObject resourceId = new JsonObject();
         resourceId.addProperty( "kind", "youtube#video" );
         resourceId.addProperty( "videoId", videoId );
         JsonObject snippet = new JsonObject();
         snippet.add( "publishedAt", video.get( "publishedAt" ) );
         snippet.addProperty( "title", video.get( "title" ).getAsString() );
         snippet.addProperty( "description", video.get( "description" ).getAsString() );
         snippet.add( "thumbnails", thumbnails );
         snippet.addProperty( "playlistId", playlistId );
         snippet.addProperty( "position", position );
         snippet.add( "resourceId", resourceId );
         item.add( "snippet", snippet );
      }
      return item;
   }

   /**
    * The parts of a value a (nested) fields selector names: "a,b(c,d)" keeps a, and of b its c
    * and d; applied to each element of an array. at[0] is the parse position.
    */
   private static JsonElement select( JsonElement value, String fields, int[] at ) {
      if( value.isJsonArray() ) {
         JsonArray out = new JsonArray();
         int start = at[0];
         for( JsonElement e : value.getAsJsonArray() ) {
            at[0] = start;
            out.add( select( e, fields, at ) );
         }
         if( out.size() == 0 ) select( new JsonObject(), fields, at );
         return out;
      }
      JsonObject in = value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
      JsonObject out = new JsonObject();
      while( at[0] < fields.length() && fields.charAt( at[0] ) != ')' ) {
         // Only names, commas and parentheses are read, so the slash paths such as items/id and
         // the * that Google's fields syntax also accepts become part of a name here and select
         // nothing.
         int end = at[0];
         while( end < fields.length() && ",()".indexOf( fields.charAt( end ) ) < 0 ) end++;
         String name = fields.substring( at[0], end );
         at[0] = end;
         JsonElement child = in.get( name );
         if( at[0] < fields.length() && fields.charAt( at[0] ) == '(' ) {
            at[0]++;
            child = select( child == null ? new JsonObject() : child, fields, at );
            at[0]++; // ')'
         }
         if( in.has( name ) ) out.add( name, child );
         if( at[0] < fields.length() && fields.charAt( at[0] ) == ',' ) at[0]++;
      }
      return out;
   }

   private static void youtubeError( StubServer.Request request, int code, String reason, String message,
                                     String location ) throws IOException {
      JsonObject error = new JsonObject();
      error.addProperty( "domain", "youtube.parameter" );
      error.addProperty( "reason", reason );
      error.addProperty( "message", message );
      error.addProperty( "locationType", "parameter" );
      error.addProperty( "location", location );
      JsonArray errors = new JsonArray();
      errors.add( error );
      JsonObject body = new JsonObject();
      body.addProperty( "code", code );
      body.addProperty( "message", message );
      body.add( "errors", errors );
      JsonObject answer = new JsonObject();
      answer.add( "error", body );
      request.send( code, "application/json", answer.toString() );
   }

   /** A picture in a colour drawn from its path. */
   static void thumbnail( StubServer.Request request ) throws IOException {
      Catalogue.sendPicture( request, Color.getHSBColor( ( request.path.hashCode() & 0xff ) / 255f, 0.6f, 0.8f ), 320, 180 );
   }
}
