/*
 * Part of the stand-in server (see StubServer): the festival's radio streams on
 * data.example/festival-2016/radio/<station>.mp3, for the stations listed in
 * stubs/server/catalogue.json.
 */
package server;

import com.google.gson.JsonElement;

import java.io.IOException;

class RadioEndpoints {

   private static final String PREFIX = "/festival-2016/radio/";

   static void register() {
      StubServer.register( "data.example", PREFIX, RadioEndpoints::handle );
   }

   private static void handle( StubServer.Request request ) throws IOException {
      String station = request.path.substring( PREFIX.length() ).replaceFirst( "\\.mp3$", "" );
      for( JsonElement name : Catalogue.get().getAsJsonArray( "radio" ) ) {
         if( name.getAsString().equals( station ) ) {
            Catalogue.sendAudio( request );
            return;
         }
      }
      request.send( 404, "text/plain", "no station " + station );
   }
}
