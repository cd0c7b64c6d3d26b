/*
 * Loads each type's favourite ids from preferences into unmodifiable sets at creation and on
 * flush, and readers get those sets directly. Changes go through an Editor that queues operations.
 * commit applies them to copies under the manager's lock; only if something really changed does it
 * write the preferences, swap in the new sets and rebuild the reminders through GOAlertManager.
 * After leaving the lock it reports the user's own changes to GOAccountManager and notifies
 * listeners.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.allevan.android.goevent.goframework.util.GOUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's favourites: id sets per object type (GOUtils.BaseType), kept in the preferences file
 * GOUtils.getFavoriteKey() under the type names. A commit reschedules the reminders, journals the
 * user's own changes for the account sync and tells the listeners on the main thread.
 */
public class GOFavoriteManager implements GOManager {

   public interface FavoriteListener {
      /** latestAction: true when the last change committed was an addition. */
      void onFavoriteChanged(boolean latestAction);
   }

   private static GOFavoriteManager instance;

   private final Context context;
   private final SharedPreferences preferences;
   /**
    * Keyed by type; holds one set for each type from EVENT to VENUE.
    */
   private final SparseArray<Set<String>> favorites = new SparseArray<Set<String>>();
   /**
    * Copy-on-write, so listeners may unregister during notification.
    */
   private final CopyOnWriteArrayList<FavoriteListener> listeners = new CopyOnWriteArrayList<FavoriteListener>();
   private final Handler mainHandler = new Handler(Looper.getMainLooper());

   private GOFavoriteManager(Context context) {
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
      preferences = this.context.getSharedPreferences(GOUtils.getFavoriteKey(), Context.MODE_PRIVATE);
      load();
   }

   public static GOFavoriteManager from(Context context) {
      if (instance == null) {
         instance = new GOFavoriteManager(context);
      }
      return instance;
   }

   private synchronized void load() {
      // Loads every integer type from EVENT to VENUE inclusive; any other type has no set, so get
      // returns null and commit skips its operations.
      for (int type = GOUtils.BaseType.EVENT; type <= GOUtils.BaseType.VENUE; type++) {
         Set<String> stored = preferences.getStringSet(GOUtils.getNameForType(type), Collections.<String>emptySet());
         // Copied into a new set so the set read from preferences is neither kept nor changed.
         favorites.put(type, Collections.unmodifiableSet(new HashSet<String>(stored)));
      }
   }

   @Override
   public void flush(Context context) {
      // Drops the in-memory sets and reads them again from preferences.
      load();
   }

   /** The sets are replaced, never changed, by a commit, so a caller may keep and iterate one. */
   private synchronized Set<String> get(int type) {
      return favorites.get(type);
   }

   public Set<String> getEvents() {
      return get(GOUtils.BaseType.EVENT);
   }

   public Set<String> getShows() {
      return get(GOUtils.BaseType.SHOW);
   }

   public Set<String> getArtists() {
      return get(GOUtils.BaseType.ARTIST);
   }

   public Set<String> getPerformances() {
      return get(GOUtils.BaseType.PERFORMANCE);
   }

   public Editor edit() {
      return new Editor();
   }

   public void addFavoriteListener(FavoriteListener listener) {
      listeners.addIfAbsent(listener);
   }

   public void removeFavoriteListener(FavoriteListener listener) {
      listeners.remove(listener);
   }

   private void notifyListeners(final boolean latestAction) {
      Runnable notify = new Runnable() {
         @Override
         public void run() {
            for (FavoriteListener listener : listeners) {
               listener.onFavoriteChanged(latestAction);
            }
         }
      };
      // Runs at once on the main thread; from any other thread it is posted there.
      if (Looper.myLooper() == Looper.getMainLooper()) {
         notify.run();
      } else {
         mainHandler.post(notify);
      }
   }

   /** Changes applied in order by commit(). */
   public class Editor {
      /**
       * Marks an operation that empties every set; it sits in the type slot of the array.
       */
      private static final int CLEAR = -1;

      /** {type, id, added 1/0, user edit 1/0}; type CLEAR empties every set. */
      private final List<int[]> operations = new ArrayList<int[]>();

      private Editor() {
      }

      /**
       * A user edit: it is journaled to GOAccountManager if it changes a set.
       */
      public void addBaseObject(String title, int type, int id) {
         operations.add(new int[] {type, id, 1, 1});
      }

      public void removeBaseObject(String title, int type, int id) {
         operations.add(new int[] {type, id, 0, 1});
      }

      /** A favourite from the account server: not journaled again. */
      public void addSynchedBaseObject(int type, int id) {
         operations.add(new int[] {type, id, 1, 0});
      }

      /**
       * Operations run in queue order, so adds queued after this in the same commit survive while
       * earlier ones are wiped.
       */
      public void removeAllFavoritesForSync() {
         operations.add(new int[] {CLEAR, 0, 0, 0});
      }

      public void commit() {
         final List<int[]> userActions = new ArrayList<int[]>();
         boolean changed = false;
         boolean latestAction = false;

         synchronized (GOFavoriteManager.this) {
            // Works on copies so readers keep seeing the old sets until the swap below.
            SparseArray<Set<String>> next = new SparseArray<Set<String>>();
            for (int i = 0; i < favorites.size(); i++) {
               next.put(favorites.keyAt(i), new HashSet<String>(favorites.valueAt(i)));
            }
            for (int[] op : operations) {
               if (op[0] == CLEAR) {
                  for (int i = 0; i < next.size(); i++) {
                     // A clear counts as a change only if some set was not already empty.
                     changed |= !next.valueAt(i).isEmpty();
                     next.valueAt(i).clear();
                  }
                  continue;
               }
               Set<String> set = next.get(op[0]);
               if (set == null) {
                  continue;
               }
               String id = Integer.toString(op[1]);
               // add and remove return whether the set changed, so re-adding an existing id or
               // removing an absent one is no change and is not journaled. Adding 42 twice in one
               // commit gives one change and one journal entry.
               if (op[2] == 1 ? set.add(id) : set.remove(id)) {
                  changed = true;
                  // Taken from the last effective add or remove: adding 5 and then removing a
                  // present 7 gives false. A clear never sets it.
                  latestAction = op[2] == 1;
                  if (op[3] == 1) {
                     userActions.add(op);
                  }
               }
            }
            // Cleared so the Editor can be reused. When nothing changed, nothing is written and no
            // listener or account call happens.
            operations.clear();
            if (!changed) {
               return;
            }

            // Reminders follow the favourites: cancelled for the old sets, set for the new ones.
            GOAlertManager alertManager = GOAlertManager.from(context);
            // All reminders are cancelled before the new sets are stored and added again after,
            // both still under the lock.
            alertManager.cancelAll();
            SharedPreferences.Editor editor = preferences.edit();
            for (int i = 0; i < next.size(); i++) {
               editor.putStringSet(GOUtils.getNameForType(next.keyAt(i)), next.valueAt(i));
               // The new copies are wrapped, and the old sets stay untouched for callers still
               // holding them.
               favorites.put(next.keyAt(i), Collections.unmodifiableSet(next.valueAt(i)));
            }
            editor.commit();
            alertManager.addAll();
         }

         // Outside the lock: the account manager calls back into this manager during a sync.
         for (int[] action : userActions) {
            // Arguments are id, type and whether the id was added.
            GOAccountManager.from(context).onFavoriteChange(action[1], action[0], action[2] == 1);
         }
         notifyListeners(latestAction);
      }
   }
}
