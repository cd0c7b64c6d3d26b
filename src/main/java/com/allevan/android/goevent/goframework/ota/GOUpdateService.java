/*
 * Runs each OTA task in turn on the IntentService worker thread, with schedule first and images
 * second. A result of -2 reports an error and skips the remaining tasks. A result of 1 flushes the
 * application's managers and sends a local ACTION_OTA broadcast that carries the task's type.
 * After all tasks, finish is called. The static helpers read and write the same preference keys
 * the tasks use to store their versions.
 */
package com.allevan.android.goevent.goframework.ota;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.allevan.android.goevent.gcframework.GCIntent;
import com.allevan.android.goevent.goframework.manager.GOUpdateManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.allevan.android.goevent.root.GoeventApplication;

public class GOUpdateService extends IntentService {

    private static final String TAG = GOUpdateService.class.getSimpleName();

    /**
     * Uses the same -1 default as GOVersionUpdaterChecker, so with nothing stored, any server
     * version of 0 or more counts as newer.
     */
    public static int SCHEDULE_VERSION_NOT_SET = -1;
    /**
     * These keys are passed to the tasks as their preference key; changing one makes the stored
     * version unreadable, so the next check starts again from -1.
     */
    private static final String CURRENT_DATABASE_VERSION_KEY = "current_database_version_nosalive-2016";
    private static final String CURRENT_IMAGE_VERSION_KEY = "current_image_version_nosalive-2016";

    public GOUpdateService() {
        super(GOUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "Try to get remote data");
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // Because of this order, a -2 from the schedule task means the images task never runs.
        for (GOAbstractUpdaterTask task : getTasks()) {
            switch (task.run()) {
                // This path returns without calling finish.
                case -2:
                    GOUpdateManager.from(this).error();
                    Log.i(TAG, "OTA failed");
                    return;
                case 1:
                    ((GoeventApplication) getApplicationContext()).flushManagers();

                    Intent success = new Intent(GCIntent.ACTION_OTA);
                    success.putExtra(GCIntent.EXTRA_OTA_TYPE, task.getOTAType());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(success);
                    break;
                default:
                    break;
            }
        }

        GOUpdateManager.from(this).finish();

        Log.i(TAG, "OTA done");
    }

    /**
     * Both tasks read the same version URL but store their versions under separate keys.
     */
    protected GOAbstractUpdaterTask[] getTasks() {
        return new GOAbstractUpdaterTask[]{
                new GOScheduleUpdaterTask(this, GOWebServiceUtils.OTA_PATH_FILE_VERSION, GOWebServiceUtils.OTA_PATH_FILE_SCHEDULE_ZIP, CURRENT_DATABASE_VERSION_KEY),
                new GOImagesUpdaterTask(this, GOWebServiceUtils.OTA_PATH_FILE_VERSION, GOWebServiceUtils.OTA_PATH_FILE_DATA_ZIP_FORMAT, CURRENT_IMAGE_VERSION_KEY)
        };
    }

    public static int getCurrentDatabaseVersion(Context ctx) {
        return ctx.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).getInt(CURRENT_DATABASE_VERSION_KEY, SCHEDULE_VERSION_NOT_SET);
    }

    public static void resetCurrentDatabaseVersion(Context ctx) {
        // Resetting the value to -1 makes the next check treat any server version as an update.
        ctx.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit().putInt(CURRENT_DATABASE_VERSION_KEY, SCHEDULE_VERSION_NOT_SET).commit();
    }

    public static void initialiseDatabaseVersionToBundleVersion(Context ctx) {
        // Stores 81 as the current version, so only server versions above 81 are fetched.
        ctx.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit().putInt(CURRENT_DATABASE_VERSION_KEY, 81).commit();
    }

    public static void initialiseImagesVersionToBundleVersion(Context ctx) {
        // With 81 stored, the images fetch loop starts at archive 82.
        ctx.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit().putInt(CURRENT_IMAGE_VERSION_KEY, 81).commit();
    }

    public static int getCurrentImagesVersion(Context ctx) {
        return ctx.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).getInt(CURRENT_IMAGE_VERSION_KEY, SCHEDULE_VERSION_NOT_SET);
    }

}
