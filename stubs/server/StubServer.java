/*
 * Stand-in for the servers the app calls (the festival's *.example hosts, api.spotify.com,
 * api.soundcloud.com, www.googleapis.com, graph.facebook.com), which can't be reached here.
 * One program answers on 127.0.0.1:443 (TLS, key made at build time) and :80; stubs/hosts points
 * the names at it. Each endpoint registers under its host and path and computes its answer from
 * what it is sent and what it stores.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

   /** An endpoint: answers one request. */
   public interface Endpoint {
      void handle( Request request ) throws IOException;
   }

   /** One request, with what it was sent and the means to answer. */
   public static class Request {
      public final HttpExchange exchange;
      public final String host;
      public final String path;
      public final byte[] body;

      Request( HttpExchange exchange, String host ) throws IOException {
         this.exchange = exchange;
         this.host = host;
         this.path = exchange.getRequestURI().getPath();
         this.body = readAll( exchange.getRequestBody() );
      }

      public String method() {
         return exchange.getRequestMethod();
      }

      public String header( String name ) {
         return exchange.getRequestHeaders().getFirst( name );
      }

      public String bodyText() {
         return new String( body, StandardCharsets.UTF_8 );
      }

      /** The query's and a form body's parameters, decoded. */
      public Map<String, String> params() {
         Map<String, String> params = new TreeMap<>();
         parse( exchange.getRequestURI().getRawQuery(), params );
         String type = header( "Content-Type" );
         if( type != null && type.startsWith( "application/x-www-form-urlencoded" ) ) {
            parse( bodyText(), params );
         }
         return params;
      }

      public void send( int status, String contentType, byte[] data ) throws IOException {
         if( contentType != null ) exchange.getResponseHeaders().set( "Content-Type", contentType );
         exchange.sendResponseHeaders( status, data.length == 0 ? -1 : data.length );
         try( OutputStream out = exchange.getResponseBody() ) {
            out.write( data );
         }
      }

      public void send( int status, String contentType, String text ) throws IOException {
         send( status, contentType, text.getBytes( StandardCharsets.UTF_8 ) );
      }
   }

   private static final Map<String, Endpoint> endpoints = new TreeMap<>();

   /** Registers an endpoint for a host and a path prefix; the longest prefix wins. */
   public static synchronized void register( String host, String pathPrefix, Endpoint endpoint ) {
      endpoints.put( host + pathPrefix, endpoint );
   }

   /**
    * Starts the server, or keeps it when this copy of the class runs it already. A test JVM may
    * load the class more than once (one Robolectric sandbox each): the copy that starts last
    * takes the ports over, and the running servers are found in the system properties.
    */
   public static synchronized void start() throws Exception {
      Object[] running = (Object[]) System.getProperties().get( "stub.servers" );
      if( running != null && running[0] == StubServer.class ) return;
      if( running != null ) {
         for( int i = 1; i < running.length; i++ ) ( (HttpServer) running[i] ).stop( 0 );
      }
      if( endpoints.isEmpty() ) Endpoints.registerAll();
      KeyStore keyStore = KeyStore.getInstance( "JKS" );
      try( InputStream in = new FileInputStream(
          System.getProperty( "stub.keystore", "target/stub-keystore.jks" ) ) ) {
         keyStore.load( in, "changeit".toCharArray() );
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
      kmf.init( keyStore, "changeit".toCharArray() );
      SSLContext ssl = SSLContext.getInstance( "TLS" );
      ssl.init( kmf.getKeyManagers(), null, null );

      String address = System.getProperty( "stub.address", "127.0.0.1" );
      HttpsServer https = HttpsServer.create( new InetSocketAddress( address, 443 ), 50 );
      https.setHttpsConfigurator( new HttpsConfigurator( ssl ) );
      HttpServer http = HttpServer.create( new InetSocketAddress( address, 80 ), 50 );
      for( HttpServer server : new HttpServer[]{https, http} ) {
         server.createContext( "/", StubServer::dispatch );
         server.setExecutor( java.util.concurrent.Executors.newCachedThreadPool() );
         server.start();
      }
      System.getProperties().put( "stub.servers", new Object[]{StubServer.class, https, http} );
   }

   /** Takes the server down, as an outage would; the next start() brings it back. */
   public static synchronized void stop() {
      Object[] running = (Object[]) System.getProperties().remove( "stub.servers" );
      if( running == null ) return;
      for( int i = 1; i < running.length; i++ ) ( (HttpServer) running[i] ).stop( 0 );
   }

   private static void dispatch( HttpExchange exchange ) throws IOException {
      try {
         String host = exchange.getRequestHeaders().getFirst( "Host" );
         host = host == null ? "" : host.replaceFirst( ":\\d+$", "" );
         Request request = new Request( exchange, host );
         Endpoint endpoint = null;
         String key = host + request.path;
         synchronized( StubServer.class ) {
            int best = -1;
            for( Map.Entry<String, Endpoint> e : endpoints.entrySet() ) {
               if( key.startsWith( e.getKey() ) && e.getKey().length() > best ) {
                  best = e.getKey().length();
                  endpoint = e.getValue();
               }
            }
         }
         if( endpoint == null ) {
            request.send( 404, "text/plain", "no endpoint for " + key );
         } else {
            endpoint.handle( request );
         }
      } catch( Exception e ) {
         e.printStackTrace();
         exchange.sendResponseHeaders( 500, -1 );
      } finally {
         exchange.close();
      }
   }

   static byte[] readAll( InputStream in ) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      while( ( n = in.read( buffer ) ) > 0 ) out.write( buffer, 0, n );
      return out.toByteArray();
   }

   private static void parse( String query, Map<String, String> into ) {
      if( query == null || query.isEmpty() ) return;
      for( String pair : query.split( "&" ) ) {
         int eq = pair.indexOf( '=' );
         try {
            String name = java.net.URLDecoder.decode( eq < 0 ? pair : pair.substring( 0, eq ), "UTF-8" );
            into.put( name, eq < 0 ? "" : java.net.URLDecoder.decode( pair.substring( eq + 1 ), "UTF-8" ) );
         } catch( java.io.UnsupportedEncodingException e ) {
            throw new IllegalStateException( e );
         }
      }
   }

   public static void main( String[] args ) throws Exception {
      start();
      System.out.println( "Stand-in server on 127.0.0.1:443 and :80" );
   }
}
