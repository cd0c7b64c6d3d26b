/*
 * Reads all rows of the Texts table into one map keyed as "id:quantity", e.g. "42:" for a plain
 * text and "42:one" for its singular form, and answers lookups from that map. flush reloads the
 * map, so texts from a new database appear only after flush.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.database.Cursor;

import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;

import java.util.HashMap;
import java.util.Locale;

/**
 * The app's texts by id, read from the Texts table of the current language's schedule database.
 * Plain texts have quantity ''; plural forms have 'one' or 'other'.
 */
public class GOTextManager implements GOManager {
   private static GOTextManager instance;
   private HashMap<String, String> texts;

   private GOTextManager( Context context ) {
      load( context );
   }

   public static GOTextManager from( Context context ) {
      if( instance == null ) {
         Context app = context.getApplicationContext();
         // Unlike the other managers it keeps no context; the application context is used only
         // while loading.
         instance = new GOTextManager( app != null ? app : context );
      }
      return instance;
   }

   private void load( Context context ) {
      HashMap<String, String> map = new HashMap<>();
      Cursor c = GCSQLiteUtils.rawQuery( GOSQLiteProvider.getInstance( context ).getDatabase(),
          "SELECT text_id, quantity, value FROM Texts" );
      if( c != null ) {
         while( c.moveToNext() ) {
            // A duplicate id and quantity pair keeps the last row.
            map.put( c.getInt( 0 ) + ":" + c.getString( 1 ), c.getString( 2 ) );
         }
         c.close();
      }
      texts = map;
   }

   /** The text, or "" for an id without one. */
   public String getString( int id ) {
      String value = texts.get( id + ":" );
      return value != null ? value : "";
   }

   /** The form for the quantity ('one' for 1, else 'other'), formatted with args. */
   public String getStringQuantity( int id, int quantity, Object... args ) {
      // Only 1 picks 'one', while 0 and 2 both pick 'other'; e.g. id 42 with quantity 3 looks up
      // "42:other".
      String value = texts.get( id + ":" + (quantity == 1 ? "one" : "other") );
      // Without a plural form the plain text is formatted, and an id with neither formats "" and
      // returns "".
      return String.format( value != null ? value : getString( id ), args );
   }

   public String getUSString( int id, Object... args ) {
      // Locale.US fixes number formatting, e.g. %.1f of 1.5 gives "1.5" rather than "1,5" under a
      // comma-decimal locale.
      return String.format( Locale.US, getString( id ), args );
   }

   @Override
   public void flush( Context context ) {
      load( context );
   }
}
