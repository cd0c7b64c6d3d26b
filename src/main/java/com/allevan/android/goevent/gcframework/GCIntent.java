/*
 * Holds the string keys and int codes shared through intents: extras read by GCFragment and
 * GCFragmentActivity for theme, action bar, blur and modal presentation, and action names with
 * type codes for OTA jobs.
 */
package com.allevan.android.goevent.gcframework;

public class GCIntent {

    /*
    Misc
     */

    public static final String EXTRA_THEME = "com.allevan.android.goevent.gcframework.extra.THEME";
    /**
     * Read as a boolean in GCFragmentActivity.onCreate; true hides the action bar.
     */
    public static final String EXTRA_HIDE_ACTION_BAR = "com.allevan.android.goevent.gcframework.extra.HIDE_ACTION_BAR";
    /**
     * When true, GCFragment copies the current screen after starting the target activity.
     */
    public static final String EXTRA_BLUR_BACKGROUND = "com.allevan.android.goevent.gcframework.extra.BLUR_BACKGROUND";

    /*
    Modal
     */

    public static final String EXTRA_PRESENT_AS_MODAL = "com.allevan.android.goevent.gcframework.extra.PRESENT_AS_MODAL";
    public static final String EXTRA_HIDE_DISMISS_ARROW = "com.allevan.android.goevent.gcframework.extra.HIDE_DISMISS_ARROW";
    /*
    OTA
     */

    public static final String ACTION_OTA = "com.allevan.android.goevent.gcframework.action.OTA";

    /**
     * Carries one of the OTA_TYPE codes below.
     */
    public static final String EXTRA_OTA_TYPE = "com.allevan.android.goevent.gcframework.extra.OTA_TYPE";

    public static final int OTA_TYPE_SCHEDULE = 0;
    public static final int OTA_TYPE_IMAGES   = 1;

    /*
    OTA Map
     */

    public static final String ACTION_OTA_MAP = "com.allevan.android.goevent.gcframework.action.ACTION_OTA_MAP";

    public static final String EXTRA_OTA_MAP_JOB_TYPE = "com.allevan.android.goevent.gcframework.extra.EXTRA_OTA_MAP_JOB_TYPE";


}
