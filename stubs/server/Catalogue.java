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
      if( catalogue == null ) {
         try( Reader in = new InputStreamReader( new FileInputStream( "stubs/server/catalogue.json" ),
             StandardCharsets.UTF_8 ) ) {
            catalogue = JsonParser.parseReader( in ).getAsJsonObject();
         }
      }
      return catalogue;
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

   /** A picture: a square of the entry's colour, size pixels wide. */
   static void sendPicture( StubServer.Request request, String color, int size ) throws IOException {
      BufferedImage image = new BufferedImage( size, size, BufferedImage.TYPE_INT_RGB );
      int rgb = Color.decode( color ).getRGB();
      for( int x = 0; x < size; x++ ) {
         for( int y = 0; y < size; y++ ) image.setRGB( x, y, rgb );
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write( image, "png", out );
      request.send( 200, "image/png", out.toByteArray() );
   }
}
