package com.bbpos.bbdevice;

import android.util.Log;

/**
 * The SDK's debug log. Every line goes to logcat under the tag "BBDeviceController" while
 * logging is enabled through BBDeviceController.setDebugLogEnabled; it is off by default.
 */
public final class Logger {
    private static final String TAG = "BBDeviceController";

    private static boolean enabled = false;

    /** The controller that last changed the setting; forgotten when a new controller starts. */
    private static BBDeviceController controller;

    private Logger() {
    }

    public static void log(String message) {
        if (enabled) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    /**
     * Forgets the controller of an earlier instance. The enabled flag stays, so a
     * setDebugLogEnabled(true) made before getInstance still holds.
     */
    public static void reset() {
        controller = null;
    }

    public static void setEnabled(boolean isEnabled, BBDeviceController bbDeviceController) {
        enabled = isEnabled;
        controller = bbDeviceController;
    }

    public static boolean isDebugLogEnabled() {
        return enabled;
    }
}
