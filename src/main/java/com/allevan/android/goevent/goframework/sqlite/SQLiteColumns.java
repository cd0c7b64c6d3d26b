/*
 * Groups, by entity, the codes that queries write into computed columns; Venue.DetailType pairs
 * each DetailViewType value with an enum constant, read back through getType().
 */
package com.allevan.android.goevent.goframework.sqlite;

/** Values that the schedule queries compute in their columns. */
public class SQLiteColumns {

   public static class Venue {

      /** What a venue opens (the DetailViewType column): its detail, its schedule or nothing. */
      public enum DetailType {
         DETAIL(0), SCHEDULE(1), NONE(-1);

         private final int type;

         DetailType(int type) {
            this.type = type;
         }

         public int getType() {
            return type;
         }
      }
   }
}
