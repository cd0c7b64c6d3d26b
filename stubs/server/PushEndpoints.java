/*
 * Part of the stand-in server (see StubServer): the app's push server on api2.example,
 * alerts/android/register.php and unregister.php, as GOGCMRegistrationService calls them (form
 * fields registration_id and language). It keeps the registrations it is sent: id -> language.
 */
package server;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushEndpoints {

   /** The registrations held: registration id -> language index. */
   public static final Map<String, Integer> registrations = new ConcurrentHashMap<>();

   static void register() {
      StubServer.register( "api2.example", "/alerts/android/register.php", PushEndpoints::registerId );
      StubServer.register( "api2.example", "/alerts/android/unregister.php", PushEndpoints::unregisterId );
   }

   private static void registerId( StubServer.Request request ) throws IOException {
      Map<String, String> params = request.params();
      String id = params.get( "registration_id" );
      String language = params.get( "language" );
      if( !request.method().equals( "POST" ) || id == null || id.isEmpty() || language == null
          || !language.matches( "\\d+" ) ) {
         request.send( 400, "text/plain", "registration_id and language expected" );
         return;
      }
      registrations.put( id, Integer.valueOf( language ) );
      request.send( 200, "text/plain", "registered " + id );
   }

   private static void unregisterId( StubServer.Request request ) throws IOException {
      String id = request.params().get( "registration_id" );
      if( !request.method().equals( "POST" ) || id == null || registrations.remove( id ) == null ) {
         request.send( 404, "text/plain", "not registered: " + id );
         return;
      }
      request.send( 200, "text/plain", "unregistered " + id );
   }
}
