/*
 * Compile-time flags and name templates for the build, plus the helper that names each language's
 * database file.
 */
package com.allevan.android.goevent.goframework.util;

import java.util.Locale;

public class Build {

    // private Constructor to override the implicit one and prevent instantiation.
    private Build() {}

    public static final String COMPILE_GOEVENT_VERSION = "6.16.7-DEBUG";
    public static final String ORIGIN_DATABASE = "schedule_%d.sqlite";
    public static final String TEMP_DATABASE_TEMPLATE = "goevent_%d_%d.db.tmp";
    public static final boolean INFO_LOGS_ENABLED = true;
    public static final boolean WARNING_LOGS_ENABLED = true;
    public static final boolean ERROR_LOGS_ENABLED = true;
    public static final boolean IS_DEBUG_MODE = true;
    public static final String GOEVENT_VERSION = "6.16.7";

    public static boolean isProjectReleaseMode() {
        return false;
    }
    public static boolean isServerProductionMode() {
        return true;
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale; getDatabaseName(1, 81) gives
     * "goevent_1_81.db", the name GOSQLiteProvider uses for language 1 at version 81.
     */
    public static final String getDatabaseName(int localeIndex, int databaseVersion) {
        return String.format(Locale.US, "goevent_%d_%d.db", localeIndex, databaseVersion);
    }

}
