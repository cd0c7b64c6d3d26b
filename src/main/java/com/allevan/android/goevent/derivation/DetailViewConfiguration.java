/*
 * Maps an object type to the fragment class of its detail screen. Event, artist and venue all open
 * the same GODetailFragment, and any other type gets null.
 */
package com.allevan.android.goevent.derivation;

import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.detail.GODetailFragment;

/**
 * The detail screen of each object type (0 event, 2 artist, 4 venue).
 */
public class DetailViewConfiguration {

   /** Null for a type without a detail screen. */
   public static Class<? extends GOFragment> getDetailClassForType(int type) {
      switch (type) {
         case GOUtils.BaseType.EVENT:
         case GOUtils.BaseType.ARTIST:
         case GOUtils.BaseType.VENUE:
            return GODetailFragment.class;
         default:
            return null;
      }
   }
}
