/*
 * Part of the stand-in server (see StubServer): the festival's content updates on data.example,
 * festival/2016/latest/ as GOUpdateService reads it: "version" (the number of the latest content),
 * "schedule.zip" (schedule_<lang>.sqlite, the schedule database of each language) and
 * "data-v<N>.zip" (the files that content version N adds, e.g. Design/ images). Until something
 * else is published it serves version 81 with the schedule databases the build makes
 * (target/assets/schedule_<lang>.sqlite) and no data zip.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateEndpoints {

   static final String HOST = "data.example";
   static final String PATH = "/festival/2016/latest/";

   private static int version = 81;
   private static File[] schedules = {};
   private static File data;

   static void register() {
      StubServer.register( HOST, PATH, UpdateEndpoints::handle );
   }

   /**
    * Publishes content version N: schedule.zip then holds the given databases, one a language by
    * index (none given: the build's), and data-v<N>.zip the files under the folder data (null: none).
    */
   public static synchronized void publish( int version, File data, File... schedules ) {
      UpdateEndpoints.version = version;
      UpdateEndpoints.data = data;
      UpdateEndpoints.schedules = schedules;
   }

   private static synchronized void handle( StubServer.Request request ) throws IOException {
      String name = request.path.substring( PATH.length() );
      if( name.equals( "version" ) ) {
         request.send( 200, "text/plain", version + "\n" );
      } else if( name.equals( "schedule.zip" ) ) {
         ByteArrayOutputStream zip = new ByteArrayOutputStream();
         try( ZipOutputStream out = new ZipOutputStream( zip ) ) {
            for( int i = 0; ; i++ ) {
               File file = schedules.length == 0 ? new File( "target/assets", "schedule_" + i + ".sqlite" )
                   : i < schedules.length ? schedules[i] : null;
               if( file == null || !file.exists() ) break;
               add( out, "schedule_" + i + ".sqlite", file.toPath() );
            }
         }
         request.send( 200, "application/zip", zip.toByteArray() );
      } else if( name.equals( "data-v" + version + ".zip" ) && data != null ) {
         ByteArrayOutputStream zip = new ByteArrayOutputStream();
         try( ZipOutputStream out = new ZipOutputStream( zip ); Stream<Path> walk = Files.walk( data.toPath() ) ) {
            List<Path> files = walk.filter( Files::isRegularFile ).sorted().collect( Collectors.toList() );
            for( Path file : files ) {
               add( out, data.toPath().relativize( file ).toString(), file );
            }
         }
         request.send( 200, "application/zip", zip.toByteArray() );
      } else {
         request.send( 404, "text/plain", "no " + name );
      }
   }

   /** Adds the file to the zip under that name (with "/" between its folders). */
   static void add( ZipOutputStream out, String name, Path file ) throws IOException {
      out.putNextEntry( new ZipEntry( name.replace( File.separatorChar, '/' ) ) );
      Files.copy( file, out );
      out.closeEntry();
   }
}
