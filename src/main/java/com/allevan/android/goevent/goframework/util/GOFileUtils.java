/*
 * Gives the app's data folders, all named directly under getFilesDir, and moves or deletes files
 * and trees between them. moveFiles walks a tree and calls moveFile for each file, which calls
 * renameFile. Each step ANDs its result into a flag, so one failure does not stop the rest and
 * shows up only as a false return.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's folders for downloaded data (all under getFilesDir, so moves are renames) and the
 * file moves the updates make.
 */
public class GOFileUtils {

   private GOFileUtils() {
   }

   private static String path(Context context, String name) {
      return context.getFilesDir().getAbsolutePath() + File.separator + name;
   }

   /** The merged images update: Design/ and the other folders of the data zips. */
   public static String getResourcesPath(Context context) {
      return path(context, "resources");
   }

   public static String getTempImagesPath(Context context) {
      return path(context, "temp_images");
   }

   public static String getTempSchedulePath(Context context) {
      return path(context, "temp_schedule");
   }

   /** The maps in use: map_<id>/tiles and map_<id>/thumbnail.png. */
   public static String getMapPath(Context context) {
      return path(context, "maps");
   }

   /** Downloaded maps waiting for GOMapManager to move them into getMapPath. */
   public static String getMapPathToApply(Context context) {
      return path(context, "maps_to_apply");
   }

   public static String getTempMapPath(Context context) {
      return path(context, "temp_maps");
   }

   /** Deletes the file or folder with everything in it. True when nothing is left. */
   public static boolean deleteHierarchy(File file) {
      return deleteHierarchy(file, true);
   }

   /** Deletes what a folder holds, and the folder itself when deleteRoot. */
   public static boolean deleteHierarchy(File file, boolean deleteRoot) {
      if (file == null || !file.exists()) return true;
      boolean ok = true;
      // listFiles returns null for a plain file, so a file skips the loop and is only deleted
      // itself.
      final File[] children = file.listFiles();
      if (children != null) {
         for (File child : children) {
            // &= keeps deleting the other children after one fails; the result is false if any
            // part is left.
            ok &= deleteHierarchy(child, true);
         }
      }
      if (deleteRoot) ok &= file.delete();
      return ok;
   }

   /** Moves a file into a folder (made when missing), replacing the file of that name there. */
   public static boolean moveFile(File file, File toDir) {
      if (!file.isFile()) return false;
      // The mkdirs result is not checked; a missing folder surfaces as a failed rename or copy.
      toDir.mkdirs();
      return renameFile(file, new File(toDir, file.getName()));
   }

   /** Merges what fromDir holds into toDir, replacing same-named files, then deletes fromDir. */
   public static boolean moveFiles(File fromDir, File toDir) {
      if (!fromDir.exists()) return true;
      toDir.mkdirs();
      boolean ok = true;
      final File[] children = fromDir.listFiles();
      if (children != null) {
         for (File child : children) {
            // Subfolders merge recursively into the same-named folder of toDir, so files already
            // there that fromDir lacks are kept.
            ok &= child.isDirectory() ? moveFiles(child, new File(toDir, child.getName())) : moveFile(child, toDir);
         }
      }
      // delete() runs before ok is read, so removing fromDir is always tried; it fails while
      // anything that could not be moved is still inside.
      return fromDir.delete() && ok;
   }

   /** Renames, replacing the target; copies then deletes when a rename is refused. */
   public static boolean renameFile(File from, File to) {
      if (to.exists() && !to.delete()) return false;
      // renameTo can refuse, for example across file systems, hence the byte copy through an 8 KB
      // buffer followed by deleting the source.
      if (from.renameTo(to)) return true;
      try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
         final byte[] buffer = new byte[8192];
         int count;
         // read returns -1 only at the end of the stream, so a 0-byte read simply loops again.
         while ((count = in.read(buffer)) >= 0) {
            out.write(buffer, 0, count);
         }
      } catch (IOException e) {
         return false;
      }
      return from.delete();
   }
}
