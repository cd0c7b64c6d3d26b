/*
 * Builds intents that open a fragment inside a one-fragment activity shown as modal, and pairs
 * fragment classes with their arguments in FragmentIntent. The shorter createModalFragmentActivity
 * overloads fill in null args and GOOneFragmentActivity as the host, then all of them go through
 * the four-argument form. fragmentClass looks classes up by name, so a screen that the build lacks
 * yields null instead of a crash.
 */
package com.allevan.android.goevent.derivation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.allevan.android.goevent.gcframework.GCIntent;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.GOOneFragmentActivity;

/**
 * Builds the intents and fragment descriptions that open the app's screens.
 */
public class FeatureHelper {

   /** A fragment class with the arguments to open it with. */
   public static class FragmentIntent {
      public final Bundle args;
      private final Class<? extends GOFragment> fragmentClass;

      public FragmentIntent(Class<? extends GOFragment> fragmentClass, Bundle args) {
         this.fragmentClass = fragmentClass;
         this.args = args;
      }

      public Class<? extends GOFragment> getFragmentClass() {
         return fragmentClass;
      }
   }

   /** The screen's class when the build holds it, else null. */
   public static Class<? extends GOFragment> fragmentClass(String className) {
      try {
         // asSubclass throws ClassCastException when the named class exists but is not a
         // GOFragment, and both that case and a missing class end in null.
         return className == null ? null : Class.forName(className).asSubclass(GOFragment.class);
      } catch (ClassNotFoundException | ClassCastException e) {
         return null;
      }
   }

   public static Intent createModalFragmentActivity(Context context, Class<? extends GOFragment> fragmentClass) {
      return createModalFragmentActivity(context, fragmentClass, null);
   }

   public static Intent createModalFragmentActivity(Context context, Class<? extends GOFragment> fragmentClass, Bundle args) {
      return createModalFragmentActivity(context, GOOneFragmentActivity.class, fragmentClass, args);
   }

   public static Intent createModalFragmentActivity(Context context, Class<? extends Activity> activityClass,
         Class<? extends GOFragment> fragmentClass, Bundle args) {
      Intent intent = new Intent(context, activityClass);
      // The Class object travels as a Serializable extra under EXTRA_CLASS.
      intent.putExtra(GCOneFragmentActivity.EXTRA_CLASS, fragmentClass);
      // With no args the EXTRA_ARGS extra is left out altogether rather than stored as null.
      if (args != null) {
         intent.putExtra(GCOneFragmentActivity.EXTRA_ARGS, args);
      }
      // Every intent built here asks for modal presentation; these builders have no non-modal
      // path.
      intent.putExtra(GCIntent.EXTRA_PRESENT_AS_MODAL, true);
      return intent;
   }

   /** The map screen for the map with that id. */
   public static FragmentIntent getIntentForMapParameters(Context context, String mapId) {
      Bundle args = new Bundle();
      // Integer.parseInt throws NumberFormatException for a null or non-numeric id: "12" gives 12,
      // but "map12" throws.
      args.putInt("com.allevan.android.goevent.fragment.ARGS_MAP_ID", Integer.parseInt(mapId));
      // If the map fragment is not in the build, the FragmentIntent holds a null class, so
      // getFragmentClass() can answer null.
      return new FragmentIntent(fragmentClass("com.allevan.android.goevent.modules.googlemap.GoogleMapFragment"), args);
   }
}
