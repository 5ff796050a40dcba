/*
 * Stand-in for the reader's over-the-air update module, which ships separately and is not to be
 * had here. The controller tells it of disconnects, errors and the device info; with no update
 * running, it takes those notices and does nothing with them.
 */
package com.bbpos.bbdevice.ota;

import android.content.Context;

import java.util.Hashtable;

public class BBDeviceOTAController {
    private static BBDeviceOTAController instance;

    public static synchronized BBDeviceOTAController getInstance(Context context, Object listener) {
        if (instance == null) {
            instance = new BBDeviceOTAController();
        }
        return instance;
    }

    public void internalFunction1(boolean isError, String message) {
    }

    public void internalFunction2(Hashtable<String, String> deviceInfo) {
    }
}
