/*
 * Loads every row of the Tags table into a two-level map, base type first and then id, when the
 * singleton is built and again on flush. getTag answers from memory. Rows of the venue base type
 * become VenueTag objects carrying image_suffix; all other rows become plain Tag objects. load
 * builds a new map and assigns the field only once that map is complete.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.SparseArray;

import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;

/**
 * The tags of the schedule database (table Tags), by base type and id. Venue tags (base type 4)
 * are VenueTags, with the suffix of their map pin image.
 */
public class GOTagManager implements GOManager {

   /**
    * One tag row; equals and hashCode use only id and base type, so title and colour are ignored.
    */
   public static class Tag {
      public final int id;
      public final int baseType;
      public final String title;
      /** ARGB, 0 when none. */
      public final int color;

      Tag(int id, int baseType, String title, int color) {
         this.id = id;
         this.baseType = baseType;
         this.title = title;
         this.color = color;
      }

      @Override
      public boolean equals(Object o) {
         return o instanceof Tag && ((Tag) o).id == id && ((Tag) o).baseType == baseType;
      }

      @Override
      public int hashCode() {
         // Example: base type 4 and id 12 give 4*31+12 = 136.
         return baseType * 31 + id;
      }
   }

   public static class VenueTag extends Tag {
      public final String imageSuffix;

      /**
       * The base type is always the venue type.
       */
      VenueTag(int id, String title, int color, String imageSuffix) {
         super(id, GOUtils.BaseType.VENUE, title, color);
         this.imageSuffix = imageSuffix;
      }
   }

   private static GOTagManager instance;

   private final Context context;
   /** Tags by base type, then by id. */
   private SparseArray<SparseArray<Tag>> tags;

   private GOTagManager(Context context) {
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
      load();
   }

   public static GOTagManager from(Context context) {
      if (instance == null) {
         instance = new GOTagManager(context);
      }
      return instance;
   }

   private void load() {
      final SparseArray<SparseArray<Tag>> tags = new SparseArray<>();
      // Queries the schedule database opened by GOSQLiteProvider; a null cursor leaves an empty
      // map.
      final Cursor cursor = GCSQLiteUtils.rawQuery(GOSQLiteProvider.getInstance(context).getDatabase(),
            "SELECT _id, base_type, title, color, image_suffix FROM Tags");
      if (cursor != null) {
         while (cursor.moveToNext()) {
            final int id = cursor.getInt(0);
            final int baseType = cursor.getInt(1);
            // The colour text goes through Color.parseColor, e.g. "#FF0000" gives opaque red
            // 0xFFFF0000.
            final int color = parseColor(cursor.getString(3));
            SparseArray<Tag> ofType = tags.get(baseType);
            if (ofType == null) {
               ofType = new SparseArray<>();
               tags.put(baseType, ofType);
            }
            // When one base type has a repeated id, the last row wins.
            ofType.put(id, baseType == GOUtils.BaseType.VENUE
                  ? new VenueTag(id, cursor.getString(2), color, cursor.getString(4))
                  : new Tag(id, baseType, cursor.getString(2), color));
         }
         cursor.close();
      }
      this.tags = tags;
   }

   private static int parseColor(String color) {
      try {
         // Null text, unparseable text and a fully transparent colour such as "#00000000" all give
         // 0, so callers cannot tell them apart.
         return color != null ? Color.parseColor(color) : 0;
      } catch (IllegalArgumentException e) {
         return 0;
      }
   }

   /** Null when the database has no such tag. */
   public Tag getTag(int baseType, int tagId) {
      final SparseArray<Tag> ofType = tags.get(baseType);
      // Null for an unknown base type as well as for an unknown id.
      return ofType != null ? ofType.get(tagId) : null;
   }

   @Override
   public void flush(Context context) {
      load();
   }
}
