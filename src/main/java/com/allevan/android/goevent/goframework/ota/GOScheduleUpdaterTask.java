/*
 * Downloads the schedule archive, extracts the per-language SQLite files into a temporary folder,
 * and checks that each one can be read. It then moves them to the app's database files for the
 * server version, stamps that version into each database, and stores the new version. The
 * temporary folder path is shared between fetch and apply. The server and local versions used here
 * are only set after check in GOVersionUpdaterChecker has run.
 */
package com.allevan.android.goevent.goframework.ota;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.allevan.android.goevent.gcframework.GCIntent;
import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.Build;
import com.allevan.android.goevent.goframework.util.GOFileUtils;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class to manage the schedule OTA
 * - check() verify the update
 * - fetch() download the update
 * - apply() merge it to the current data
 */
public class GOScheduleUpdaterTask extends GOVersionUpdaterChecker {

    public GOScheduleUpdaterTask(Context context, String checkUrl, String fetchUrl, String preferenceKey) {
        super(context, checkUrl, fetchUrl, preferenceKey);
    }

    @Override
    protected int fetch() throws Exception {
        Log.i(getLogTag(), "Starting schedule OTA get...");
        // The temporary folder is wiped first, so files from an earlier download are never
        // validated or moved with this one.
        final String tempSchedulePath = GOFileUtils.getTempSchedulePath(mContext);

        //delete existing tempfolder
        GOFileUtils.deleteHierarchy(new File(tempSchedulePath));

        URL url;
        ZipInputStream zipstream;
        ZipEntry entry;
        InputStream in;
        OutputStream os;

        url = new URL(getFetchUrl());
        final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // Disabling caches makes each run read the current archive from the server.
        urlConnection.setUseCaches(false);
        in = urlConnection.getInputStream();

        zipstream = new ZipInputStream(in);
        final byte[] data = new byte[1024];

        int count;
        String entryName;

        // Closed in any case, so a dropped connection or a broken zip leaves nothing open.
        try {
            entry = zipstream.getNextEntry();
            while (entry != null) {
                entryName = entry.getName();
                // String.matches must match the whole entry name against the pattern, so only
                // files named like the schedule databases are extracted and every other entry is
                // skipped.
                if (entryName.matches(GOWebServiceUtils.OTA_FILE_SCHEDULE_SQLITE) && !entry.isDirectory()) {
                    //Extract file
                    File file = new File(tempSchedulePath + File.separator + entryName);
                    File parent = file.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    Log.i(getLogTag(), "Extracting file : " + entry.getName() + " to " + file.getAbsolutePath());

                    os = new BufferedOutputStream(new FileOutputStream(file), 8192);

                    try {
                        // On a ZipInputStream, read returns -1 at the end of the current entry, so
                        // this loop copies exactly one entry.
                        while ((count = zipstream.read(data)) >= 0) {
                            os.write(data, 0, count);
                        }
                    } finally {
                        // Closing the output stream in finally means a failed read does not leave
                        // the file handle open.
                        os.close();
                    }

                }
                // The current entry is closed before the next one is read, so the stream moves on
                // to the following entry header.
                zipstream.closeEntry();
                entry = zipstream.getNextEntry();
            }
        } finally {
            in.close();
            zipstream.close();
        }


        // Database files are expected to be named by language index from 0 to langSize - 1; for
        // example, with langSize 2, the names for 0 and 1 are checked.
        final int langSize = GOLocaleManager.from(mContext).getLangSize();
        String dbName;
        //verify all db files
        for (int i = 0; i < langSize; i++) {
            dbName = String.format(Locale.US, GOWebServiceUtils.OTA_FILE_SCHEDULE_SQLIT_FORMAT, i);
            //open the database
            SQLiteDatabase db = SQLiteDatabase.openDatabase(tempSchedulePath + File.separator + dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            try {
                // The query opens a read-only connection, so the check never changes the file; a
                // null cursor is reported to metrics and raised as an SQLException.
                Cursor c = db.rawQuery("SELECT config_key, value FROM AppConfiguration", null);
                if (c == null) {
                    GOMetricsManager.from(mContext).sendException(String.format(Locale.US, "No AppConfiguration table found in the downloaded schedule.zip : serverVersion: %d", getServerVersion()), false);
                    throw new SQLException("No AppConfiguration table found in the downloaded schedule.zip");
                }
                c.close();
            } finally {
                // The database is closed even when validation throws, and the exception then
                // leaves fetch.
                db.close();
            }
        }

        // 1 is returned only after every language database has passed the check.
        return 1;
    }

    @Override
    protected int apply() throws Exception {
        Log.i(getLogTag(), "Starting schedule OTA merge");

        long start = System.currentTimeMillis();
        int result = 1;

        String tempSchedulePath = GOFileUtils.getTempSchedulePath(mContext);

        String dbName;
        int langSize = GOLocaleManager.from(mContext).getLangSize();
        File existingDb;
        boolean res;
        //move database files (default ones)
        for (int i = 0; i < langSize; i++) {
            // The target file is named from both the language index and the server version, so
            // each version gets its own files.
            existingDb = mContext.getDatabasePath(Build.getDatabaseName(i, getServerVersion()));
            // An existing file with the same name, for example from an earlier partial apply of
            // this version, is removed before the rename.
            if (existingDb.exists()) {
                existingDb.delete();
            }
            res = new File(tempSchedulePath + File.separator + String.format(Locale.US, GOWebServiceUtils.OTA_FILE_SCHEDULE_SQLIT_FORMAT, i)).renameTo(
                    existingDb
            );
            if (!res) {
                Log.e(getLogTag(), "Copying database failed");
                GOMetricsManager.from(mContext).sendException("Copying database failed", false);
                // Returns on the first failed move, so earlier languages are already moved while
                // the preference and the temporary folder stay as they were; GOUpdateService stops
                // all tasks on -2.
                return -2;
            } else {
                // The database is reopened by name so that its SQLite user version can be set to
                // the server version.
                SQLiteDatabase db = mContext.openOrCreateDatabase(Build.getDatabaseName(i, getServerVersion()), Context.MODE_PRIVATE, null);
                db.setVersion(getServerVersion());
                db.close();
            }
        }

        Log.i(getLogTag(), "schedule OTA merge took " + (System.currentTimeMillis() - start) + "ms");

        //delete cached data
        GOFileUtils.deleteHierarchy(new File(tempSchedulePath), true);

        //add previous version to deprecated list and upgrade version number
        GOSQLiteProvider.getInstance(mContext).addDeprecatedDatabase(getLocalVersion());
        // The new version is stored only after all files are in place; the next check compares the
        // server version against this value.
        mContext.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit().putInt(getKey(), getServerVersion()).commit();
        GOSQLiteProvider.getInstance(mContext).resetDatabase();

        return result;
    }

    @Override
    protected int getOTAType() {
        return GCIntent.OTA_TYPE_SCHEDULE;
    }

    @Override
    protected String getLogTag() {
        return GOScheduleUpdaterTask.class.getSimpleName();
    }
}
