/*
 * Fixes, in one constant, which kind of favourites the app runs with.
 */
package com.allevan.android.goevent.derivation;

public class Config_Android {
   public static class Features {
      public static class Favorite {
         /** Artists and events are favourites, as GOFavoritesFragment's query reads them. */
         public static final Constants.FavoriteMode MODE = Constants.FavoriteMode.ArtistEvent;
      }
   }
}
