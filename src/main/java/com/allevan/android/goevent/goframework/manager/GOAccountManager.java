/*
 * Keeps the signed-in user's account data in private SharedPreferences and a log of favorite add
 * and remove actions in a content provider, and drives syncing that log with the account server.
 * Local changes arrive through onFavoriteChange as rows flagged must_sync, and update decides
 * whether a sync is due and, if so, starts FavoritesSyncService and sets a lock. While the lock is
 * set, changes wait in an in-memory queue. onGCAccountServerFavoritesAnswer replaces the table
 * with the server's list, replays the queue, mirrors added favorites into GOFavoriteManager and
 * records the sync time; unlockFavoritesAfterSync replays the queue once more before releasing the
 * lock. The hasActionsToSync flag caches whether any must_sync rows exist, so update need not
 * query the table each time.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import com.allevan.android.goevent.gcframework.util.GCNetworkUtils;
import com.allevan.android.goevent.goframework.provider.UserDataContract;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.favorites.FavoritesSyncService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages user account-related data and synchronization with the online account service.
 */
public class GOAccountManager implements GOManager {

    /**
     * Only _id is fetched because the constructor only needs to know whether a matching row
     * exists.
     */
    private static final String[] idProjection = {"_id"};
    /**
     * computeFavoriteActionsJSON reads these columns by position: 0 object_id, 1 type, 2
     * timestamp, 3 added; must_sync is fetched but not read.
     */
    private static final String[] favoriteProjection = {
            "object_id",
            "type",
            "timestamp",
            "added",
            "must_sync"
    };

    /**
     * syncFavoritesToManager reads index 1 as the type and index 0 as the id.
     */
    private static final String[] favoriteKeyProjection = {
            "object_id",
            "type"
    };

    private static GOAccountManager instance;

    private Context context;

    private SharedPreferences preferences;

    /**
     * Actions recorded while syncLocked is true wait here because the server answer deletes the
     * whole table; they are written after that delete.
     */
    private ArrayList<ContentValues> pendingActions = new ArrayList<ContentValues>();
    /**
     * Set by update before the sync service starts and cleared only by unlockFavoritesAfterSync;
     * while it is true, update returns at once.
     */
    private boolean syncLocked = false;
    /**
     * Cached answer to whether must_sync rows exist; the constructor's query seeds it and each
     * method that writes the table updates it.
     */
    private boolean hasActionsToSync = false;

    private GOAccountManager(Context context) {
        this.context = context.getApplicationContext();
        // The preferences file is named by GOUtils.getGcUser(), so account values are stored per
        // that value.
        preferences = this.context.getSharedPreferences(GOUtils.getGcUser(), Context.MODE_PRIVATE);

        // set the actions flag
        Cursor cursor = this.context.getContentResolver().query(
                        UserDataContract.FavoriteActions.CONTENT_URI, idProjection,
                        "must_sync = 1 ", null, null);
        if (cursor != null) {
            // moveToFirst returns true exactly when at least one must_sync row exists.
            hasActionsToSync = cursor.moveToFirst();
            cursor.close();
        }
    }

    /**
     * Lazily creates the shared instance on the first call; the context passed on later calls is
     * ignored.
     */
    public static GOAccountManager from(Context context) {
        if (instance == null) {
            instance = new GOAccountManager(context);
        }
        return instance;
    }

    public String getGCUserJSON() {
        // Returns "" when no user is stored, for example after onFacebookLoggedOff clears the
        // preferences.
        return preferences.getString("user_json", "");
    }

    public void setFacebookUserId(String userFacebookId, String accessToken) {
        String userFB = buildUserJson(userFacebookId, accessToken);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_json", userFB);
        editor.commit();
    }

    /**
     * Formats the JSON text, then Base64-encodes its UTF-8 bytes; Base64.DEFAULT wraps long output
     * with line breaks.
     */
    private static String buildUserJson(String userId, String accessToken) {
        String nonEncoded = String.format(Locale.US, "{\"user_id\":\"%s\",\"access_token\":\"%s\",\"app_id\":\"%s\"}",
                userId, accessToken, "YOUR_FACEBOOK_APP_ID");
        String encoded = null;
        try {
            encoded = Base64.encodeToString(nonEncoded.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
        }
        return encoded;
    }

    public void setUserProjectId(int upid) {
        preferences.edit().putInt("upid", upid).commit();
    }

    public int getUserProjectId() {
        // -1 means no project id has been stored.
        return preferences.getInt("upid", -1);
    }

    /**
     * Each change is appended as a new row rather than updating an earlier one, so the table holds
     * one entry per add or remove, each flagged must_sync.
     */
    public synchronized void onFavoriteChange(int id, int type, boolean added) {
        ContentValues values = new ContentValues();
        values.put("object_id", id);
        values.put("type", type);
        values.put("timestamp", Long.valueOf(System.currentTimeMillis()));
        values.put("must_sync", 1);
        values.put("added", added ? 1 : 0);

        // During a sync the row is kept in memory so the table delete in
        // onGCAccountServerFavoritesAnswer cannot erase it.
        if (syncLocked) {
            queuePendingAction(values);
        } else {
            hasActionsToSync = true;
            insertFavoriteAction(values);
        }
    }

    private synchronized void lockFavoriteSync() {
        syncLocked = true;
    }

    public synchronized void unlockFavoritesAfterSync() {
        // Flushing before the lock is cleared keeps the order: queued rows reach the table before
        // new changes go straight to it.
        flushPendingActions();
        syncLocked = false;
    }

    private void insertFavoriteAction(ContentValues values) {
        context.getContentResolver().insert(UserDataContract.FavoriteActions.CONTENT_URI, values);
    }

    private void queuePendingAction(ContentValues values) {
        pendingActions.add(values);
    }

    /**
     * Returns null when no row needs syncing, otherwise the text of a JSON array with one object
     * per must_sync row.
     */
    public String computeFavoriteActionsJSON() {
        JSONArray actions = new JSONArray();

        Cursor cursor = context.getContentResolver().query(
                UserDataContract.FavoriteActions.CONTENT_URI, favoriteProjection,
                "must_sync = 1 ", null, null);

        if (cursor != null && cursor.moveToFirst()) {
            final long now = System.currentTimeMillis();

            do {
                try {
                    JSONObject object = new JSONObject();
                    object.put("object_id", cursor.getInt(0));
                    object.put("object_type", cursor.getInt(1));
                    // delta is the action's age in whole seconds; a row stamped 90,500 ms ago
                    // gives 90.
                    object.put("delta", (now - cursor.getLong(2)) / 1000L);
                    object.put("is_favorite", cursor.getInt(3));

                    actions.put(object);
                } catch (Exception e) {
                    Log.e("GCAccountManager", "exception computing fav actions JSON", e);
                }
            } while (cursor.moveToNext());

            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // as there are no actions to sync, set the flag to false
            hasActionsToSync = false;
        }

        return actions.length() > 0 ? actions.toString() : null;
    }

    public boolean hasFavoriteActionsToSync() {
        return hasActionsToSync;
    }

    public synchronized void setAllFavoriteActionsMustSyncTo(boolean mustSync) {
        ContentValues values = new ContentValues(1);
        values.put("must_sync", mustSync ? 1 : 0);

        // With no selection, every row in the table is updated.
        context.getContentResolver().update(UserDataContract.FavoriteActions.CONTENT_URI, values, null, null);

        hasActionsToSync = mustSync;
    }

    /**
     * Expects an array of objects with object_type, object_id and timestamp in seconds; entries
     * missing any of these are skipped. Throws JSONException if rawJSON is not an array or a kept
     * entry has a non-numeric value.
     */
    public void onGCAccountServerFavoritesAnswer(String rawJSON, long referenceTimeInMillis) throws JSONException {
        JSONArray array = new JSONArray(rawJSON);

        long now = System.currentTimeMillis();
        int numFavs = array.length();
        ArrayList<ContentValues> favList = new ArrayList<ContentValues>(numFavs);
        for (int i = 0; i < numFavs; i++) {
            JSONObject obj = array.getJSONObject(i);
            if (!obj.has("object_type") || !obj.has("object_id") || !obj.has("timestamp")) {
                continue;
            }

            // Moves the server time onto the local clock by its age. Example:
            // referenceTimeInMillis 1,000,000,000 and timestamp 999,000 give an age of 1,000,000
            // ms, so the stored time is now minus 1,000,000 ms, whatever the device's clock
            // offset.
            long timestamp = now - (referenceTimeInMillis - (1000 * obj.getLong("timestamp")));

            ContentValues values = new ContentValues();
            values.put("object_id", obj.getInt("object_id"));
            values.put("type", obj.getInt("object_type"));
            values.put("timestamp", Long.valueOf(timestamp));
            values.put("must_sync", 0); // these favorites come from the server and need no sync
            values.put("added", 1);
            favList.add(values);
        }

        // we now insert these favs into the database
        // cleaning up the previous table first
        context.getContentResolver().delete(UserDataContract.FavoriteActions.CONTENT_URI, null, null);
        context.getContentResolver().bulkInsert(UserDataContract.FavoriteActions.CONTENT_URI, favList.toArray(new ContentValues[favList.size()]));

        synchronized(this) {
            // flushPendingActions sets the flag back to true if it writes any queued rows.
            hasActionsToSync = false;

            flushPendingActions();
            // Runs after the flush so that queued local additions also reach GOFavoriteManager.
            syncFavoritesToManager();
            saveSyncTime(System.currentTimeMillis());
        }
    }

    /**
     * Both callers are synchronized, so this runs under the instance lock.
     */
    private void flushPendingActions() {
        if (!pendingActions.isEmpty()) {
            context.getContentResolver().bulkInsert(
                    UserDataContract.FavoriteActions.CONTENT_URI,
                    pendingActions.toArray(new ContentValues[pendingActions.size()])
            );
            pendingActions.clear();

            hasActionsToSync = true;
        }
    }

    /**
     * Rebuilds the favorites held by GOFavoriteManager from every added = 1 row, passing type then
     * id.
     */
    private void syncFavoritesToManager() {
        GOFavoriteManager.Editor favEditor = GOFavoriteManager.from(context).edit();

        // clean previous favorites
        favEditor.removeAllFavoritesForSync();

        // insert the new favorites from sync
        Cursor cursor = context.getContentResolver().query(UserDataContract.FavoriteActions.CONTENT_URI, favoriteKeyProjection,
                "added = 1", null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    favEditor.addSynchedBaseObject(cursor.getInt(1), cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        favEditor.commit();
    }

    private void saveSyncTime(long time) {
        preferences.edit().putLong("sync_time", time).commit();
    }

    /**
     * Clearing the preferences removes user_json, upid and sync_time, so the next update sees the
     * last sync as long ago; flagging every row makes the whole local history upload on the next
     * sync.
     */
    public void onFacebookLoggedOff() {
        // clean all synced account information
        preferences.edit().clear().commit();

        // need to sync the favorites on the next WS call that requires the JSON
        setAllFavoriteActionsMustSyncTo(true);
    }

    @Override
    public void flush(Context context) {
    }

    public void update() {
        update(false);
    }

    /**
     * Triggers synchronization with the online account system, if needed (ie, there are favorite actions to sync
     * or the last sync took place sufficiently long ago).
     *
     * @param force Guarantees that synchronization with the server will happen, if possible. Otherwise, the
     *              necessity of syncing depends on the pending actions and the timestamp of the previous sync.
     */
    public void update(boolean force) {
        // Nothing happens while the feature flag is off or a sync is already running.
        if (!GOConfigManager.from(context).getBoolean("feature_fav_sync") || syncLocked) {
            return;
        }

        // 600000 ms is ten minutes since the last recorded sync; with sync_time missing (0) this
        // test always passes.
        if (force || hasFavoriteActionsToSync() ||
                System.currentTimeMillis() - preferences.getLong("sync_time", 0L) > 600000L) {
            if (!GCNetworkUtils.isNetworkAvailable(context)) {
                // mark data as updated for now
                // next time network is available then it will be updated
                saveSyncTime(System.currentTimeMillis());
            } else {
                // avoid syncing more than once
                lockFavoriteSync();

                // The lock stays set until unlockFavoritesAfterSync is called, and until then
                // update returns early.
                Intent intent = new Intent(context, FavoritesSyncService.class);
                context.startService(intent);
            }
        }
    }
}
