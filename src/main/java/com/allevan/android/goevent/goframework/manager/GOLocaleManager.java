/*
 * Holds the selected content language as an index into LANGUAGE_CODES. The index is read from
 * shared preferences when the singleton is built and again on flush. getLanguage,
 * getLanguageStringCode and getLocale all read that index, so a changed preference takes effect
 * only after flush.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;

import com.allevan.android.goevent.goframework.util.GOUtils;

import java.util.Locale;

/**
 * The language the content is shown in, as an index into the languages the app ships. Reads only
 * its preference: GOSQLiteProvider calls it before the database is open.
 */
public class GOLocaleManager implements GOManager {

   /**
    * The stored preference is an index into this array, so reordering it changes what saved
    * choices mean.
    */
   private static final String[] LANGUAGE_CODES = {"en"};

   private static GOLocaleManager instance;

   private final Context context;
   private int language;

   private GOLocaleManager(Context context) {
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
      load();
   }

   public static GOLocaleManager from(Context context) {
      if (instance == null) {
         instance = new GOLocaleManager(context);
      }
      return instance;
   }

   /** The stored choice when valid, else the device language when shipped, else 0. */
   private void load() {
      // -1 stands for no stored choice; GOUtils.getLanguage supplies the preference key.
      int lang = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).getInt(GOUtils.getLanguage(), -1);
      // An out-of-range stored value, e.g. 3 when one code ships, is treated like no choice.
      if (lang < 0 || lang >= LANGUAGE_CODES.length) {
         lang = 0;
         final String deviceCode = Locale.getDefault().getLanguage();
         for (int i = 0; i < LANGUAGE_CODES.length; i++) {
            // When no shipped code matches the device language, the index stays 0, the first code.
            if (LANGUAGE_CODES[i].equals(deviceCode)) lang = i;
         }
      }
      language = lang;
   }

   public int getLanguage() {
      return language;
   }

   public int getLangSize() {
      return LANGUAGE_CODES.length;
   }

   public String getLanguageStringCode() {
      // load keeps language within the array bounds, so this index is always valid.
      return LANGUAGE_CODES[language];
   }

   public Locale getLocale() {
      return new Locale(LANGUAGE_CODES[language]);
   }

   @Override
   public void flush(Context context) {
      load();
   }
}
