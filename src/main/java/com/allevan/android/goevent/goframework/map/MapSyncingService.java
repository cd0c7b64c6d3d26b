/*
 * Runs map update jobs on IntentService's worker thread. A fetch job compares the version
 * published by the server with the local version in shared preferences and, when the server's is
 * newer, posts a notification whose tap starts a download job. The download job unpacks the zip of
 * every version from the local version plus one up to the server version into a temporary folder
 * while showing progress. It then moves that folder to the pending location that GOMapManager
 * applies on its next rebuild. Each outcome is reported through GOMapManager.setState, and the
 * local version in preferences is advanced only after the move succeeds.
 */
package com.allevan.android.goevent.goframework.map;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.util.GOFileUtils;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pt.optimus.optimusalive2011.R;

public class MapSyncingService extends IntentService {

    private static final String TAG = MapSyncingService.class.getSimpleName();

    /* extras definition */
    public static final String EXTRA_JOB_TYPE = "com.allevan.android.goevent.extra.JOB_TYPE";

    /* job types definition */
    public static final int JOB_TYPE_FETCH		= 0x0201;
    /**
     * Sent as EXTRA_JOB_TYPE: fetch checks for a newer version, and download is started from the
     * update notification.
     */
    public static final int JOB_TYPE_DOWNLOAD	= 0x0202;

    /* status definition */
    public static final int STATUS_RUNNING		= 0x0101;
    public static final int STATUS_ERROR		= 0x0102;
    public static final int STATUS_FINISHED		= 0x0103;

    /**
     * Looked up again at the start of each job and used by the helpers during that job.
     */
    private NotificationManager notificationManager;

    public MapSyncingService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Lowers the worker thread's priority, so downloading and unzipping compete less with the
        // UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A missing extra gives -1, which matches neither case, so the intent does nothing.
        int type = intent.getIntExtra(EXTRA_JOB_TYPE, -1);
        switch(type) {
			case JOB_TYPE_FETCH:
                GOMapManager mapManager = GOMapManager.from(this);
                // The result moves the manager from fetching to pending or back to idle. Going
                // back to idle also restarts the once-a-day throttle in update().
                boolean needUpdate = checkForUpdate(true);
                if(needUpdate) {
                	mapManager.setState(GOMapManager.MAP_OTA_STATE_PENDING);
                }
                else {
                	mapManager.setState(GOMapManager.MAP_OTA_STATE_UNKNOWN);
                }
				break;
            case JOB_TYPE_DOWNLOAD:
                downloadMaps(intent);
                break;
        }
    }

    /**
     * Returns true only when the first line read from the version URL parses to a number greater
     * than the local version. In that case it saves the number under the server key. Any network
     * or parse failure returns false. With notify set, it also posts the prompt that starts
     * JOB_TYPE_DOWNLOAD. The download job calls it with notify off to check again before
     * downloading.
     */
    private boolean checkForUpdate(boolean notify) {
    	boolean hasUpdate;
        Log.i(TAG, "Starting map fetch");
        SharedPreferences prefs = getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);

        int localVersion = prefs.getInt(GOUtils.getMapLocalKey(), -1);
        // The stored local version is raised to at least 2 and saved. For example, a missing value
        // or 1 becomes 2, so only server versions above 2 count as updates.
        if (localVersion == -1 || 2 > localVersion) {
        	localVersion = 2;
            prefs.edit().putInt(GOUtils.getMapLocalKey(), localVersion).commit();
        }

        String stream = GOWebServiceUtils.MAP_PATH_FILE_VERSION;
        try {
            URL url =  new URL(stream);

            BufferedReader networkDataReader = new BufferedReader(
                    new InputStreamReader(url.openStream()), 8192);

            // The first line must be an integer. A non-numeric or empty reply throws, and the
            // check returns false, after the reader is closed.
            int serverVersion;
            try {
                serverVersion = Integer.parseInt(networkDataReader.readLine());
            } finally {
                networkDataReader.close();
            }
            Log.i(TAG, "Server version is "+serverVersion+" vs local : "+ localVersion);

            if (serverVersion > localVersion) {
                // Saved before any notification, so the later download job reads its target
                // version from preferences.
                prefs.edit().putInt(GOUtils.getMapServerKey(), serverVersion).commit();

                if (notify) {

                    Intent notifintent = new Intent(this, MapSyncingService.class);
                    notifintent.putExtra(EXTRA_JOB_TYPE, JOB_TYPE_DOWNLOAD);

                    // FLAG_CANCEL_CURRENT makes this intent replace any pending intent left by an
                    // earlier prompt.
                    PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                            notifintent, PendingIntent.FLAG_CANCEL_CURRENT);

                    /* notification to prompt for download */
                    Notification notification = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_stat_bar)
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(GOTextManager.from(this).getString(102710))
                            .setTicker(GOTextManager.from(this).getString(102709))
                            .setContentIntent(pendingIntent)
                            .build();

                    // The download loop cancels this id when it starts.
                    notificationManager.notify(R.id.notification_show_map_fetching, notification);
                }

            	hasUpdate = true;
            }
            else {
            	hasUpdate = false;
			}
            return hasUpdate;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks the server again, downloads and unpacks every version step into the temp folder, and
     * then moves the folder to the pending location. A failure at any stage clears the temp
     * folder, posts the error notification and asks the manager to return to idle.
     */
    private void downloadMaps(Intent intent) {
    	GOMapManager mapManager = GOMapManager.from(this);
        SharedPreferences prefs = getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
        if (!checkForUpdate(false)) {
            // Removing the saved server version leaves no download target in preferences.
            prefs.edit().remove(GOUtils.getMapServerKey()).commit();
            showMapError(MapSyncingService.this, notificationManager);
            mapManager.setState(GOMapManager.MAP_OTA_STATE_UNKNOWN);
        }
        else {
            Log.i(TAG, "Starting Map downloading");

        	// Set before any file work, so update() ignores fetch requests while the download and
        	// merge run.
        	mapManager.setState(GOMapManager.MAP_OTA_STATE_MERGING);

            try {

                String pathToSync = GOFileUtils.getTempMapPath(this);
                // Starts from an empty temp folder, so files from an aborted run are not merged.
                GOFileUtils.deleteHierarchy(new File(pathToSync));

                byte[] buffer = new byte[1024];
                int serverVersion = prefs.getInt(GOUtils.getMapServerKey(), -1);
                int localVersion = prefs.getInt(GOUtils.getMapLocalKey(), -1);

                // Either value missing means no target or base version was recorded, so nothing is
                // downloaded.
                if (serverVersion == -1 || localVersion == -1) {
                    mapManager.setState(GOMapManager.MAP_OTA_STATE_UNKNOWN);
                    showMapError(MapSyncingService.this, notificationManager);
                    return;
                }

                // The number of versions to download, each given an equal share of the 100% bar.
                // For example, local 2 and server 5 give 3 steps: versions 3, 4 and 5, about 33%
                // each.
                int SYNC_MAX_STEP = (serverVersion - localVersion);

                URL url = null;
                String stream = null;
                int progress = 0;
                int lastStep = 0;
                localVersion++;
                // Versions are unpacked in increasing order into the same temp folder, so a later
                // zip's file overwrites an earlier one at the same path.
                while (localVersion <= serverVersion) {
                    stream = String.format(
                		Locale.US,
                    		GOWebServiceUtils.MAP_PATH_FILE_DATA_ZIP_FORMAT, localVersion
                        );

                    Log.i(TAG, "Downloading file : " + stream);

                    try {
                        // Removes the update prompt once downloading starts.
                        notificationManager.cancel(R.id.notification_show_map_fetching);

                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);

                        final NotificationCompat.Builder progressNotification = new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_stat_bar)
                                .setWhen(System.currentTimeMillis())
                                .setOngoing(true);

                        progressNotification
                                .setContentTitle(GOTextManager.from(this).getString(102715))
                                .setContentText(String.format(Locale.US, "%d%%", progress))
                                .setProgress(100, progress, false)
                                .setTicker(GOTextManager.from(this).getString(102715))
                                .setContentIntent(pendingIntent);

                        notificationManager.notify(R.id.notification_show_map_downloading, progressNotification.build());

                        url = new URL(stream);
                        URLConnection urlConnection = url.openConnection();
                        urlConnection.connect();

                        // getContentLength returns -1 when the server sends no length. That value
                        // is the size of the zip as sent, while bytesRead below counts unpacked
                        // bytes.
                        int fileSize = urlConnection.getContentLength();
                        InputStream networkDataInputStream = url.openStream();

                        // The zip is decoded as it streams, and the archive itself is never
                        // written to disk.
                        ZipInputStream zipInputStream = new ZipInputStream(networkDataInputStream);
                        ZipEntry zipEntry = zipInputStream.getNextEntry();

                        // Counts bytes written across all entries of this zip. Once it reaches
                        // fileSize, the percentage stops rising for this step.
                        long bytesRead = 0;
                        // progress including the current file, based on the progress reached before it
                        int currentProgress = progress;
                        while (zipEntry != null) {

                            // only extract entries that resolve inside the sync directory
                            if(!isInsideDirectory(new File(pathToSync), new File(pathToSync + File.separator + zipEntry.getName()))) {
                                Log.w(TAG, "Skipping entry outside of sync directory : " + zipEntry.getName());
                                zipInputStream.closeEntry();
                                zipEntry = zipInputStream.getNextEntry();
                                continue;
                            }

                            /* trick - remove thumbnail file if it exists, the new one has to be moved explicitly to app dir */
                            if(zipEntry.getName().endsWith(GOMapManager.FILE_THUMBNAIL_PNG_NAME)) {
                                // An earlier version's thumbnail already in the temp folder is
                                // deleted before the newer one is written.
                                File delDir = new File(pathToSync + File.separator + zipEntry.getName());
                                if(delDir.exists()) {
                                    /* kill and release */
                                    GOFileUtils.deleteHierarchy(delDir, true);
                                }
                            }
                            
                            // skip useless files packaged by the server
                            if(zipEntry.getName().startsWith("__") || zipEntry.getName().startsWith(".")) {
                                zipInputStream.closeEntry();
    	                        zipEntry = zipInputStream.getNextEntry();
                            	continue;
                            }

                            // File entries get their parent folders made with mkdirs, because a
                            // zip may list a file before, or without, its folder entry.
                            if(!zipEntry.isDirectory()) {
                                File file = new File(pathToSync + File.separator + zipEntry.getName());
                                File parent = file.getParentFile();
                                if(parent != null) {
                                    parent.mkdirs();
                                }

                                Log.i(TAG, "Extracting file : " + zipEntry.getName() + " to " + file.getAbsolutePath());

                                // An earlier version's copy at the same path is removed before
                                // this one is written.
                                if (file.exists()) {
                                    file.delete();
                                }

                                OutputStream os = new BufferedOutputStream(new FileOutputStream(file), 8192);

                                int size;
                                while ((size = zipInputStream.read(buffer)) >= 0) {
                                    os.write(buffer, 0, size);
                                    bytesRead += size;

                                    if (bytesRead < fileSize) {
                                    	// For example, progress 33 before this zip with 3 steps,
                                    	// and 50000 of a fileSize of 100000 bytes:
                                    	// 100*50000/100000 = 50, 50/3 = 16, giving 49%.
                                    	currentProgress = ((int) (((100 * bytesRead) / fileSize) / SYNC_MAX_STEP)) + progress;
                                    }

                                    // Posts only when the percentage enters a new band of ten; for
                                    // example, 49 to 50 posts but 51 does not. lastStep is kept
                                    // across zips, so the whole download posts at most about ten
                                    // updates.
                                    if ((currentProgress/10) > lastStep) {
                                        lastStep = (currentProgress/10);
                                        progressNotification
                                                .setContentText(String.format(Locale.US, "%d%%", currentProgress));
                                        progressNotification
                                                .setProgress(100, currentProgress, false);
                                        notificationManager.notify(R.id.notification_show_map_downloading, progressNotification.build());
                                    }
                                }
                                os.close();
                            }
                            else {
                                File dir = new File(pathToSync + File.separator + zipEntry.getName());
                                // clear previous tiles
                                if(zipEntry.getName().endsWith("tiles/") && dir.exists()) {
                                	GOFileUtils.deleteHierarchy(dir);
                                }
                                if(!dir.exists()) {
                                    // mkdir creates only the last level, so this relies on the
                                    // parent already existing.
                                    dir.mkdir();
                                }
                            }
                            zipInputStream.closeEntry();

                            zipEntry = zipInputStream.getNextEntry();
                        }

                        networkDataInputStream.close();
                        zipInputStream.close();
                        // The next zip's share is added on top of the progress this one reached.
                        progress = currentProgress;
                    }
                    catch (Exception e) {
                        Log.e(TAG, "An error occured while retrieving data file", e);
                        GOFileUtils.deleteHierarchy(new File(pathToSync));
                        notificationManager.cancel(R.id.notification_show_map_downloading);
                        showMapError(MapSyncingService.this, notificationManager);
                        mapManager.setState(GOMapManager.MAP_OTA_STATE_UNKNOWN);
                        return;
                    }
                    localVersion++;
                }

                notificationManager.cancel(R.id.notification_show_map_downloading);
            }
            catch (Exception e) {
                notificationManager.cancel(R.id.notification_show_map_downloading);

                showMapError(MapSyncingService.this, notificationManager);
                mapManager.setState(GOMapManager.MAP_OTA_STATE_UNKNOWN);
                return;
            }

            // now merge the files
            Log.i(TAG, "Starting Map merge");
            long benchMarkTimeStart = System.currentTimeMillis();
            boolean merged = false;

            try {

                String pathToSync = GOFileUtils.getTempMapPath(this);
                // The pending folder that GOMapManager.rebuild moves into the applied map
                // directory and then deletes.
                String pathToApply = GOFileUtils.getMapPathToApply(this);


                // A false result fails the merge, so the local version stays and the update is
                // offered again.
                if (!GOFileUtils.moveFiles(new File(pathToSync), new File(pathToApply))) {
                    Log.i(TAG, "Copying resources failed");
                    throw new IOException("Copying resources failed");
                }

                /* delete temporary files */
                GOFileUtils.deleteHierarchy(new File(GOFileUtils.getTempMapPath(this)));

                /* log merge duration */
                Log.i(TAG, "OTA merge took " + (System.currentTimeMillis() - benchMarkTimeStart) + "ms");

                // The local version becomes the server version saved by checkForUpdate, so the
                // next check compares against it.
                int localVersion = prefs.getInt(GOUtils.getMapServerKey(), -1);
                prefs.edit().putInt(GOUtils.getMapLocalKey(), localVersion).commit();
                merged = true;

                // Leaving merging rebuilds the manager and notifies listeners, and the finally
                // block then rebuilds once more through flush.
                mapManager.setState(GOMapManager.MAP_OTA_STATE_UNKNOWN);
            }
            catch (Exception e) {

                Log.e(TAG, "An error occured while merging the new map", e);

                GOFileUtils.deleteHierarchy(new File(GOFileUtils.getTempMapPath(this)));

                showMapError(MapSyncingService.this, notificationManager);

                mapManager.setState(GOMapManager.MAP_OTA_STATE_UNKNOWN);
            }
            finally {
                // Runs after a merge error too, so the rebuild also follows the error notification;
                // the "ready" notification is shown only for a merged update.
                Notification notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_bar)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(GOTextManager.from(this).getString(102711))
                        .setTicker(GOTextManager.from(this).getString(102711))
                        .setContentIntent(PendingIntent.getService(this, 0, new Intent(), 0))
                        .build();

                if (merged) notificationManager.notify(R.id.notification_show_new_map_ready, notification);

                GOMapManager.from(this).flush(this);
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. The separator is appended so that a sibling folder such as "sync2" is not taken as
     * inside "sync".
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Always posted under the same error id, so a new error replaces an earlier one. Auto-cancel
     * removes it when tapped.
     */
    private final void showMapError(Context context, NotificationManager notificationManager) {
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_bar)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(GOTextManager.from(this).getString(102714))
                .setTicker(GOTextManager.from(this).getString(102714))
                .setContentIntent(PendingIntent.getService(this, 0, new Intent(), 0))
                .build();

        notificationManager.notify(R.id.notification_show_map_error, notification);
    }

}
