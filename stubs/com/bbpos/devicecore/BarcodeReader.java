/*
 * Stand-in for the barcode reader's driver, which talks to the scanner hardware and is not to be
 * had here. It keeps the callback the controller hands it; it reads nothing and so reports no
 * barcode yet.
 */
package com.bbpos.devicecore;

import android.content.Context;

import com.bbpos.bbdevice.BluetoothCallback;

public class BarcodeReader {
    protected final Context context;
    protected final BluetoothCallback callback;
    protected boolean started = false;

    public BarcodeReader(Context context, BluetoothCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void startBarcodeReader() {
        started = true;
    }

    public void stopBarcodeReader() {
        started = false;
    }

    /**
     * @return whether a scan was started; none is, as no scanner is here
     */
    public boolean getBarcode() {
        return false;
    }
}
