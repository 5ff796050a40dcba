/*
 * Stand-in for the barcode reader's driver, which talks to the scanner hardware and is not to be
 * had here. The scanner is always at hand: startBarcodeReader connects to it and stopBarcodeReader
 * disconnects from it, each reported through the BluetoothCallback the controller hands it, posted
 * to the main looper; getBarcode tells whether a barcode can be read (the scanner is connected).
 *
 * What a person does comes in through the one static method marked below, and only through it:
 * - scan(code): a person scans a barcode; while the scanner is connected, the driver answers
 *   onReturnBarcode(code) with the code as read.
 */
package com.bbpos.devicecore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.BluetoothCallback;

public class BarcodeReader {
    /** The driver connected to the scanner, null when none is. */
    private static BarcodeReader connected;

    protected final Context context;
    protected final BluetoothCallback callback;
    protected boolean started = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BarcodeReader(Context context, BluetoothCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    // ---- What a person does: the only such method ----

    /** A person scans a barcode holding this code. */
    public static void scan(final String code) {
        final BarcodeReader reader = connected;
        if (reader != null) {
            reader.handler.post(() -> reader.callback.onReturnBarcode(code));
        }
    }

    public void startBarcodeReader() {
        if (!started) {
            started = true;
            connected = this;
            handler.post(() -> callback.onBarcodeReaderConnected());
        }
    }

    public void stopBarcodeReader() {
        if (started) {
            started = false;
            if (connected == this) {
                connected = null;
            }
            handler.post(() -> callback.onBarcodeReaderDisconnected());
        }
    }

    /**
     * @return whether a barcode can be read, i.e. the scanner is connected
     */
    public boolean getBarcode() {
        return started;
    }
}
