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

   /** Drops every static field that holds an instance of its own class (and LocalBroadcastManager's), and the Facebook session. */
   public static void resetSingletons() throws Exception {
      com.facebook.Session.setActiveSession( null );
      Path root = Paths.get( "target/classes" );
      List<Path> classes;
      try( Stream<Path> files = Files.walk( root.resolve( "com/allevan/android/goevent" ) ) ) {
         classes = files.filter( p -> p.toString().endsWith( ".class" ) ).collect( Collectors.toList() );
      }
      // The support library's local broadcasts would still reach the receivers of the test before.
      classes.add( root.resolve( "android/support/v4/content/LocalBroadcastManager.class" ) );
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

   /** Starts the stand-in server (see StubServer.start for several sandboxes). */
   public static void startServer() throws Exception {
      server.StubServer.start();
   }
}
