/*
 * Part of the stand-in server (see StubServer): the music the audio stand-ins serve, read from
 * stubs/server/catalogue.json (radio stations, SoundCloud users, tracks and sets, Spotify users,
 * artists, albums, tracks and playlists), with the audio and pictures they hand out.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

class Catalogue {

   private static JsonObject catalogue;

   static synchronized JsonObject get() throws IOException {
      if( catalogue == null ) catalogue = read( "catalogue.json" ).getAsJsonObject();
      return catalogue;
   }

   /** A JSON file of stubs/server, as it is stored. */
   static JsonElement read( String file ) throws IOException {
      try( Reader in = new InputStreamReader( new FileInputStream( "stubs/server/" + file ), StandardCharsets.UTF_8 ) ) {
         return JsonParser.parseReader( in );
      }
   }

   /** The entry of a list of the catalogue ("spotify", "tracks") whose "id" is id, or null. */
   static JsonObject find( String service, String list, String id ) throws IOException {
      for( JsonElement e : get().getAsJsonObject( service ).getAsJsonArray( list ) ) {
         if( e.getAsJsonObject().get( "id" ).getAsString().equals( id ) ) return e.getAsJsonObject();
      }
      return null;
   }

   /** The audio of every track and stream: a short silent MP3. */
   static void sendAudio( StubServer.Request request ) throws IOException {
      request.send( 200, "audio/mpeg", Files.readAllBytes( Paths.get( "stubs/server/silence.mp3" ) ) );
   }

   /** A picture of one colour, width by height pixels: PNG or JPEG by the end of the name asked for. */
   static void sendPicture( StubServer.Request request, Color color, int width, int height ) throws IOException {
      boolean png = request.path.endsWith( ".png" );
      BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
      Graphics2D g = image.createGraphics();
      g.setColor( color );
      g.fillRect( 0, 0, width, height );
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write( image, png ? "png" : "jpg", out );
      request.send( 200, png ? "image/png" : "image/jpeg", out.toByteArray() );
   }
}
