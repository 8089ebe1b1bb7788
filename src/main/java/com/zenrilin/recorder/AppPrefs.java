package com.zenrilin.recorder;

/**
 * App-wide values kept in the preferences.
 */
public class AppPrefs {

    /**
     * Milliseconds since the epoch, 0 when unknown.
     */
    public static long getStartTime() {
        return BBApplication.getPreferences().getLong("pref_item_start_time", 0);
    }
}
