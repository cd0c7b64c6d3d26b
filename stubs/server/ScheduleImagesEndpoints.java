/*
 * Part of the stand-in server (see StubServer): the schedule's photos on images.example
 * (festival-2016/cddabd57/mobile/<type>_<id>_<suffix>.jpg, GOWebServiceUtils.S3_IMAGE_SCHEDULE),
 * one for each artist, event and venue that has a photo_suffix in the schedule the app ships
 * (src/main/sql/10_schedule.sql), drawn in a colour of its name.
 */
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

class ScheduleImagesEndpoints {

   private static final String BASE = "/festival-2016/cddabd57/mobile/";
   private static final String[][] TYPES = {{"Artists", "artist"}, {"Events", "event"}, {"Venues", "venue"}};

   static void register() {
      StubServer.register( "images.example", BASE, ScheduleImagesEndpoints::photo );
   }

   /** The photo of a name the schedule holds; any other name is not found. */
   private static void photo( StubServer.Request request ) throws IOException {
      String name = request.path.substring( BASE.length() );
      for( String line : Files.readAllLines( Paths.get( "src/main/sql/10_schedule.sql" ), StandardCharsets.UTF_8 ) ) {
         for( String[] type : TYPES ) {
            if( line.startsWith( "INSERT INTO " + type[0] + " VALUES" ) ) {
               List<String> v = RecommenderEndpoints.values( line );
               if( v.get( 3 ) != null && name.equals( type[1] + "_" + v.get( 0 ) + "_" + v.get( 3 ) + ".jpg" ) ) {
                  VideosEndpoints.thumbnail( request );
                  return;
               }
            }
         }
      }
      request.send( 404, "text/plain", "no photo " + name );
   }
}
