package com.allevan.android.goevent.goframework.ota;

import android.content.Context;
import android.util.Log;

import com.allevan.android.goevent.goframework.util.GOUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public abstract class GOVersionUpdaterChecker extends GOAbstractUpdaterTask {
    /**
     * Both versions stay -1 until check() runs.
     */
    private int serverVersion = -1;
    private int localVersion = -1;
    private final String checkUrl;
    private final String preferenceKey;

    public GOVersionUpdaterChecker(Context context, String checkUrl, String fetchUrl, String key) {
        super(context, fetchUrl);
        this.checkUrl = checkUrl;
        this.preferenceKey = key;
    }

    @Override
    protected boolean check() throws Exception {
        Log.i(getLogTag(), "Starting OTA check");
        //get Ota version
        int currentFileVersion = mContext.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).getInt(preferenceKey, -1);
        Log.i(getLogTag(), "Local version is " + currentFileVersion);

        final URL url = new URL(checkUrl);
        final InputStream is = url.openStream();
        final BufferedReader bReader = new BufferedReader(new InputStreamReader(is), 8192);

        // The first response line must be an integer; a null or non-numeric line throws
        // NumberFormatException out of check, after the reader is closed.
        final int serverVersion;
        try {
            serverVersion = Integer.parseInt(bReader.readLine());
        } finally {
            bReader.close();
        }
        Log.i(getLogTag(), "Server version is " + serverVersion);

        this.serverVersion = serverVersion;
        this.localVersion = currentFileVersion;

        // Strictly greater: an equal or lower server version means no update.
        return serverVersion > currentFileVersion;
    }

    /**
     * Get the version on the server
     * To call after check()
     * @return the version that is on the server (-1 if not set)
     */
    protected int getServerVersion() {
        return serverVersion;
    }

    /**
     * Get the version on the application
     * To call after check()
     * @return the version that is on the application (-1 if not set)
     */
    protected int getLocalVersion() {
        return localVersion;
    }

    /**
     * Get the preference key used to save its version in shared preferences
     * @return the preference key
     */
    protected String getKey() {
        return preferenceKey;
    }
}
