/*
 * Part of the stand-in server (see StubServer): the festival's map updates on data.example
 * (GOWebServiceUtils.MAP_PATH_FILE_VERSION and MAP_PATH_FILE_DATA_ZIP_FORMAT). Each version N is
 * a folder stubs/server/maps/v<N> of map_<id> folders (tiles/<zoom>/<x>/<y>.png, thumbnail.png);
 * "version" answers the highest N, and maps-v<N>.zip is zipped from folder v<N> on request: per
 * map, its tiles folder with every tile, then its thumbnail.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class MapEndpoints {

   static final String HOST = "data.example";
   private static final String PATH = "/festival/2016/maps/";
   private static final File ROOT = new File( "stubs/server/maps" );
   private static final Pattern ZIP = Pattern.compile( "maps-v(\\d+)\\.zip" );

   static void register() {
      StubServer.register( HOST, PATH, MapEndpoints::handle );
   }

   private static void handle( StubServer.Request request ) throws IOException {
      String name = request.path.substring( PATH.length() );
      Matcher zip = ZIP.matcher( name );
      if( name.equals( "version" ) ) {
         int version = 0;
         for( String folder : ROOT.list() ) {
            if( folder.matches( "v\\d+" ) ) version = Math.max( version, Integer.parseInt( folder.substring( 1 ) ) );
         }
         request.send( 200, "text/plain", version + "\n" );
      } else if( zip.matches() && new File( ROOT, "v" + zip.group( 1 ) ).isDirectory() ) {
         request.send( 200, "application/zip", zip( new File( ROOT, "v" + zip.group( 1 ) ) ) );
      } else {
         request.send( 404, "text/plain", "no such map file: " + name );
      }
   }

   private static byte[] zip( File version ) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try( ZipOutputStream out = new ZipOutputStream( bytes ) ) {
         for( File map : version.listFiles() ) {
            Path tiles = map.toPath().resolve( "tiles" );
            if( Files.isDirectory( tiles ) ) {
               out.putNextEntry( new ZipEntry( map.getName() + "/tiles/" ) );
               List<Path> files;
               try( Stream<Path> walk = Files.walk( tiles ) ) {
                  files = walk.filter( Files::isRegularFile ).sorted().collect( Collectors.toList() );
               }
               for( Path tile : files ) UpdateEndpoints.add( out, map.getName() + "/" + map.toPath().relativize( tile ), tile );
            }
            Path thumbnail = map.toPath().resolve( "thumbnail.png" );
            if( Files.isRegularFile( thumbnail ) ) UpdateEndpoints.add( out, map.getName() + "/thumbnail.png", thumbnail );
         }
      }
      return bytes.toByteArray();
   }
}
