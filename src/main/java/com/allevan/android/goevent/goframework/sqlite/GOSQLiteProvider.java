/*
 * Hands out the process's single open SQLite database for the current language. It copies the
 * bundled per-language sqlite assets into place when the stored schedule version is unset, older
 * than the bundle, or its file is missing. getDatabase drives this: it reads the stored version
 * from GOUpdateManager, builds file names with Build.getDatabaseName, and after a copy records the
 * replaced version as deprecated. Deprecated versions are kept as a comma-separated list in shared
 * preferences, so deleteDeprecatedDatabases can later remove their files for every language, in
 * this process or a later one.
 */
package com.allevan.android.goevent.goframework.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.manager.GOUpdateManager;
import com.allevan.android.goevent.goframework.ota.GOUpdateService;
import com.allevan.android.goevent.goframework.util.Build;
import com.allevan.android.goevent.goframework.util.GOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GOSQLiteProvider {

    private static final String tag = GOSQLiteProvider.class.getSimpleName();
    /**
     * Preference key under which the deprecated versions are stored as a comma-separated string,
     * for example "79,80".
     */
    private static String deprecatedDatabasesKey = "deprecated_databases_nosalive-2016";

    /** The bundle database version that contains sqlite files. */
    private static final int ASSET_DATABASE_VERSION = 81;

    private static GOSQLiteProvider instance;
    private Context context;
    private SQLiteDatabase database;
    private final SharedPreferences preferences;
    /**
     * In-memory copy of the deprecated list, loaded once in the constructor and written back by
     * saveDeprecatedDatabases after each change so the two stay in step; duplicates are not
     * filtered.
     */
    private ArrayList<Integer> deprecatedVersions = new ArrayList<>();

    private GOSQLiteProvider(Context context) {
        this.context = context;
        preferences = this.context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);

        // An absent key reads as empty and leaves the list empty; an entry that is not a decimal
        // integer makes parseInt throw NumberFormatException out of the constructor.
        String dbVersions = preferences.getString(deprecatedDatabasesKey, "");
        if (!TextUtils.isEmpty(dbVersions)) {
            String[] versions = dbVersions.split(",");
            for (String version : versions) {
                deprecatedVersions.add(Integer.parseInt(version));
            }
        }
    }

    /**
     * Synchronized so concurrent first calls create one instance; the context passed on that first
     * call is kept for the process, and later context arguments are ignored.
     */
    public synchronized static GOSQLiteProvider getInstance(Context context) {
        if (null == instance) {
            instance = new GOSQLiteProvider(context);
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        // A read-only handle is treated like a missing one, so the version check and open run
        // again to get a writable database.
        if ((null == database) || (!database.isOpen()) || database.isReadOnly()) {
            int dbVersion = GOUpdateManager.from(context).getCurrentDatabaseVersion();
            String localizedDatabaseName = Build.getDatabaseName(GOLocaleManager.from(context).getLanguage(), dbVersion);

            File currDb = context.getDatabasePath(localizedDatabaseName);

            // Example: stored version 81 with its file present opens directly; stored 79, an unset
            // version, or version 85 whose file for this language is missing all take the copy
            // path below.
            if (currDb.exists() && (dbVersion != GOUpdateService.SCHEDULE_VERSION_NOT_SET) && dbVersion >= ASSET_DATABASE_VERSION) {
                // Current database exists and is up to date
                database = context.openOrCreateDatabase(localizedDatabaseName, Context.MODE_PRIVATE, null);
            } else {
                // Create databases for all langs
                for (int currLang = 0, size = GOLocaleManager.from(context).getLangSize(); currLang < size; currLang++) {
                    // Files are named with the bundle version whatever the stored version was, so
                    // for language 1 this is goevent_1_81.db.
                    String dbPath = context.getDatabasePath(Build.getDatabaseName(currLang, ASSET_DATABASE_VERSION)).getAbsolutePath();
                    createDatabase(dbPath, currLang);
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
                    // Writes the bundle version into the file's own user_version header as well as
                    // relying on the stored preference.
                    db.setVersion(ASSET_DATABASE_VERSION);

                    db.close();
                }
                Log.i(tag, "Updated SQLite from version " + dbVersion + " to version " + ASSET_DATABASE_VERSION);

                // This runs before the stored version is re-initialised below, so the files of the
                // replaced version can later be removed by deleteDeprecatedDatabases.
                // The bundle version itself stays live, as its files were just rewritten.
                if (dbVersion != GOUpdateService.SCHEDULE_VERSION_NOT_SET && dbVersion != ASSET_DATABASE_VERSION) {
                    addDeprecatedDatabase(GOUpdateManager.from(context).getCurrentDatabaseVersion());
                }

                // Only after this does the stored version equal the bundle version, so an
                // exception in the copy loop leaves the old value and the next call copies again.
                GOUpdateService.initialiseDatabaseVersionToBundleVersion(context);
                // The language is read again so the opened file matches the current locale at the
                // bundle version.
                localizedDatabaseName = Build.getDatabaseName(GOLocaleManager.from(context).getLanguage(), ASSET_DATABASE_VERSION);
                database = context.openOrCreateDatabase(localizedDatabaseName, Context.MODE_PRIVATE, null);
            }
        } else {
            Log.i(tag, "Database already opened");
        }

        return database;
    }

    /** Copies the bundled sqlite asset of the given language to the given path. */
    private void createDatabase(String oldDbPath, int currLang) {
        // An IOException is thrown on as an SQLiteException, so the caller stores no version and
        // a later call copies again.
        Log.i(tag, "Starting createDatabase()");
        BufferedOutputStream bos = null;
        InputStream oldDbIS = null;
        try {
            File localAvailableDatabasePath = new File(oldDbPath);
            // Creates the databases directory if it is absent, so the FileOutputStream below has a
            // parent to write into.
            localAvailableDatabasePath.getParentFile().mkdirs();
            // ORIGIN_DATABASE is filled with the language index, so language 0 reads the asset
            // schedule_0.sqlite.
            oldDbIS = context.getAssets().open(String.format(Build.ORIGIN_DATABASE, currLang));

            // Append false truncates any existing file, so an older copy at the same path is fully
            // replaced.
            bos = new BufferedOutputStream(new FileOutputStream(oldDbPath, false));

            // Copies in 1024-byte chunks until read returns -1; count can be smaller than the
            // buffer, most often on the last read.
            byte[] buf = new byte[1024];
            int count;
            while( (-1) != (count = oldDbIS.read(buf)) ) {
                bos.write(buf, 0, count);
            }
            // Writes the last buffered bytes, so a full disk fails here and not in close.
            bos.flush();
        } catch (IOException e) {
            // Copy failed; streams are closed below
            throw new SQLiteException("Copying the bundled database failed", e);
        } finally {
            // Close failures are swallowed so the second stream still gets closed and an exception
            // thrown from the try block is not replaced.
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
            }
            try {
                if (oldDbIS != null) {
                    oldDbIS.close();
                }
            } catch (IOException e) {
            }
        }

        Log.i(tag, "Ending createDatabase()");
    }

    /**
     * Closes the open handle, deletes the file of the currently stored version for every language,
     * then resets the stored version so the next getDatabase call copies the bundle again. Only
     * the main files are removed here, not their "-journal" companions.
     */
    public void delete() {
        if(database != null && database.isOpen()) {
            database.close();
        }
        int langCount = GOLocaleManager.from(context).getLangSize();
        int dbVersion = GOUpdateManager.from(context).getCurrentDatabaseVersion();
        for (int i = 0; i < langCount; i++) {
            String localizedDatabaseName = Build.getDatabaseName(i, dbVersion);
            File dbFile = context.getDatabasePath(localizedDatabaseName);
            dbFile.delete(); //delete database file
        }
        GOUpdateService.resetCurrentDatabaseVersion(context);
    }

    /**
     * Joins the list with commas, so [79, 80] becomes "79,80"; an empty list stores "", which the
     * constructor reads back as no entries. commit writes synchronously, so the value is saved
     * when this returns.
     */
    private void saveDeprecatedDatabases() {
        StringBuilder versions = new StringBuilder();
        for (Integer version : deprecatedVersions) {
            versions.append(version).append(",");
        }
        if(versions.length()>0){
            versions.setLength(versions.length() - 1);//Removes the last char(the last comma)
        }

        context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putString(deprecatedDatabasesKey, versions.toString())
                .commit();
    }

    /**
     * For each deprecated version, removes the database and its "-journal" file for every language
     * index and logs each outcome. The list is then cleared and persisted even when a delete
     * fails, so a file left behind is not retried by later calls.
     */
    public void deleteDeprecatedDatabases(){
        int langCount = GOLocaleManager.from(context).getLangSize();
        for(Integer version: deprecatedVersions){
            for (int i = 0; i < langCount; i++) {
                String localizedDatabaseName = Build.getDatabaseName(i, version);
                File dbFile = context.getDatabasePath(localizedDatabaseName);
                boolean deleted = dbFile.delete(); //delete database file
                Log.i(tag, "Deletion deprecated database " + (deleted ? "succeeded" : "failed"));
                File dbJournalFile = new File(dbFile.getAbsolutePath() + "-journal");
                deleted = dbJournalFile.delete();
                Log.i(tag, "Deletion deprecated database journal " + (deleted ? "succeeded" : "failed"));
            }
        }
        deprecatedVersions.clear();
        saveDeprecatedDatabases();
    }

    /** Close and open db again... will trigger the correct upgrade */
    public void resetDatabase() {
        // Dropping the reference makes getDatabase see null and rerun the version check, reopening
        // or recopying as the stored version demands; the previous handle is not closed here.
        database = null;
        getDatabase();
    }

    /**
     * Appends and persists at once, so the entry survives a process death before
     * deleteDeprecatedDatabases runs.
     */
    public void addDeprecatedDatabase(int version) {
        deprecatedVersions.add(version);
        saveDeprecatedDatabases();
    }
}
