/*
 * Holds an ad's id and its image file. getBitmap decodes the file from disk with BitmapFactory on
 * every call and keeps no decoded copy. BitmapFactory yields null when the file is missing or is
 * not an image.
 */
package com.allevan.android.goevent.modules.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/** One ad of GOPubManager: its id and its image file for one language. */
public class Pub {

   private final int id;
   private final File image;

   public Pub(int id, File image) {
      this.id = id;
      this.image = image;
   }

   public int getId() {
      return id;
   }

   /** The image, or null when it cannot be read. */
   public Bitmap getBitmap(Context context, int language) {
      return BitmapFactory.decodeFile(image.getAbsolutePath());
   }
}
