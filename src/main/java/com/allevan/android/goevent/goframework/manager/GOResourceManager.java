/*
 * Makes sure the resources folder exists, once when the singleton is first built and again on
 * every flush, so code that writes to or lists that folder finds it in place.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;

import com.allevan.android.goevent.goframework.util.GOFileUtils;

import java.io.File;

/**
 * Owns the folder the downloaded resources are merged into (GOFileUtils.getResourcesPath): makes
 * sure it exists, also after an upgrade has deleted it.
 */
public class GOResourceManager implements GOManager {

   private static GOResourceManager instance;

   private final Context context;

   private GOResourceManager(Context context) {
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
      createFolder();
   }

   public static GOResourceManager from(Context context) {
      if (instance == null) {
         instance = new GOResourceManager(context);
      }
      return instance;
   }

   private void createFolder() {
      // mkdirs also creates any missing parent folders and does nothing when the folder already
      // exists.
      new File(GOFileUtils.getResourcesPath(context)).mkdirs();
   }

   @Override
   public void flush(Context context) {
      createFolder();
   }
}
