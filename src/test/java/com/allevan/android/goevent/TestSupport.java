package com.allevan.android.goevent;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * What the tests share: Robolectric makes a new application for each test, while the app's
 * singletons (managers, providers) would keep the one of the test before.
 */
public final class TestSupport {

   private TestSupport() {
   }

   /** Drops every static field that holds an instance of its own class. */
   public static void resetSingletons() throws Exception {
      Path root = Paths.get( "target/classes" );
      List<Path> classes;
      try( Stream<Path> files = Files.walk( root.resolve( "com/allevan/android/goevent" ) ) ) {
         classes = files.filter( p -> p.toString().endsWith( ".class" ) ).collect( Collectors.toList() );
      }
      for( Path file : classes ) {
         String name = root.relativize( file ).toString().replace( '/', '.' ).replaceAll( "\\.class$", "" );
         Class<?> type = Class.forName( name, false, TestSupport.class.getClassLoader() );
         for( Field field : type.getDeclaredFields() ) {
            int modifiers = field.getModifiers();
            if( Modifier.isStatic( modifiers ) && !Modifier.isFinal( modifiers ) && field.getType() == type ) {
               field.setAccessible( true );
               field.set( null, null );
            }
         }
      }
   }

   /** Starts the stand-in server (once per test JVM). */
   public static void startServer() throws Exception {
      // Test classes of another configuration run in a sandbox of their own, with their own copy
      // of the server's classes: the server that the first one started answers them all.
      if( System.getProperty( "stub.started" ) == null ) {
         server.StubServer.start();
         System.setProperty( "stub.started", "true" );
      }
      // A device's HttpURLConnection is OkHttp's, which (unlike the JDK's) sends a GET set to
      // chunked streaming, as the Facebook SDK sets every request. Set once per JVM.
      try {
         java.net.URL.setURLStreamHandlerFactory( new com.squareup.okhttp.OkUrlFactory( new com.squareup.okhttp.OkHttpClient() ) );
      } catch( Error alreadySet ) {
      }
   }
}
