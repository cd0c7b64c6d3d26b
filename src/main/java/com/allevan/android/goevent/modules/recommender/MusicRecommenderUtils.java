/*
 * Static helpers only. csvFromSet turns string ids into longs, so the joined text holds only
 * digits, minus signs and commas.
 */
package com.allevan.android.goevent.modules.recommender;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Helpers of the music recommender. */
public class MusicRecommenderUtils {

   /** The numeric ids of the set as "1,2,3" for an SQL IN (...); anything not a number is left out. */
   public static String csvFromSet(Set<String> ids) {
      final List<Long> values = new ArrayList<Long>();
      if (ids != null) {
         for (String id : ids) {
            try {
               // Trims and parses, so leading zeros disappear: {" 7", "007", "x"} gives "7,7" in
               // the set's order. A null id also throws here and is skipped, and a null or empty
               // set gives an empty string.
               values.add(Long.parseLong(id.trim()));
            } catch (RuntimeException e) {
               // not an id
            }
         }
      }
      return TextUtils.join(",", values);
   }
}
