/*
 * Forwards each barcode reader event, with its arguments unchanged and on the calling thread, to
 * the same-named method of the controller given at construction; it keeps no other state.
 */
package com.bbpos.bbdevice;

/**
 * Takes the barcode reader's events to the controller.
 */
public class BluetoothCallback {
    private final BBDeviceController controller;

    public BluetoothCallback(BBDeviceController controller) {
        this.controller = controller;
    }

    public void onBarcodeReaderConnected() {
        controller.onBarcodeReaderConnected();
    }

    public void onBarcodeReaderDisconnected() {
        controller.onBarcodeReaderDisconnected();
    }

    public void onReturnBarcode(String barcode) {
        controller.onReturnBarcode(barcode);
    }

    public void onError(BBDeviceController.Error error, String errorMessage) {
        controller.onError(error, errorMessage);
    }
}
