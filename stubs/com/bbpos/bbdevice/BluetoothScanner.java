/*
 * Stand-in for the reader's Bluetooth link (classic and low energy): scanning, pairing and the
 * socket or GATT channel that carries the controller's frames. No radio is to be had here, so it
 * sends nothing; it tells the controller what a link tells it, on the main looper:
 * - a command frame sent while the channel is up: the reader's answer (BluetoothLinkHelper.answer);
 * - scan: the devices paired on the phone's Bluetooth adapter (a person pairs the reader through
 *   Android) whose names start with one of the prefixes (any name without prefixes) go to
 *   controller.notifyScanResults, if there are any; after the timeout (seconds),
 *   notifyBtScanTimeout, unless stopScan came first;
 * - connectBTv2/attachBTv2Socket and connectBLE/attachBLE: the channel is up, so
 *   controller.startConnection(); the device goes to the driver as connectOptions (classic, set by
 *   prepareConnection) or bleOptions (low energy), and the driver reports the connection;
 * - disconnectBTv2(NotifyOnBTv2Disconnected) and disconnectBLE: notifyBtDisconnected and
 *   notifyBleDisconnected; disconnectBTv2(NotifyOnError): onError(COMM_ERROR).
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.List;

public class BluetoothScanner {
    /** The command the driver is started with on a classic link, and re-sent for a 0xf1 on 0x50. */
    public static byte connectCommand = 0;
    public static Object connectOptions = null;
    public static Object bleOptions = null;

    public boolean connected = false;
    public BluetoothGatt bleConnection = null;
    public BluetoothGattCharacteristic bleChannel = null;

    protected final Context context;
    protected final BBDeviceController controller;
    protected BluetoothDevice device = null;
    protected BluetoothSocket socket = null;
    protected PipedInputStream inputStream = null;
    protected boolean scanning = false;
    /** Id of the last frame sent; 0 once its reply came. */
    protected byte pendingCommandId = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            scanning = false;
            controller.notifyBtScanTimeout();
        }
    };

    public BluetoothScanner(Context context, BBDeviceController controller) {
        this.context = context;
        this.controller = controller;
    }

    public void scan(String[] deviceNamePrefix, int scanTimeout) {
        final List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            String name = device.getName();
            boolean matches = deviceNamePrefix == null || deviceNamePrefix.length == 0;
            for (int i = 0; name != null && !matches && i < deviceNamePrefix.length; i++) {
                matches = name.startsWith(deviceNamePrefix[i]);
            }
            if (matches) {
                found.add(device);
            }
        }
        stopScan();
        scanning = true;
        if (!found.isEmpty()) {
            handler.post(() -> {
                if (scanning) {
                    controller.notifyScanResults(found);
                }
            });
        }
        handler.postDelayed(scanTimeoutTask, scanTimeout * 1000L);
    }

    public void stopScan() {
        scanning = false;
        handler.removeCallbacks(scanTimeoutTask);
    }

    public BluetoothDevice getPairedClassicDevice(BluetoothDevice device) {
        return null;
    }

    public void connectBTv2(BluetoothDevice device) {
        this.device = device;
        connected = true;
        handler.post(() -> controller.startConnection());
    }

    public void attachBTv2Socket(BluetoothDevice device, BluetoothSocket socket) {
        this.device = device;
        this.socket = socket;
        connected = true;
        handler.post(() -> controller.startConnection());
    }

    public void disconnectBTv2(final BBDeviceController.NotifyID notifyId) {
        device = null;
        socket = null;
        connected = false;
        handler.post(() -> {
            if (notifyId == BBDeviceController.NotifyID.NotifyOnError) {
                controller.onError(BBDeviceController.Error.COMM_ERROR, "");
            } else {
                controller.notifyBtDisconnected();
            }
        });
    }

    public void initBLE() {
    }

    public void connectBLE(BluetoothDevice device) {
        this.device = device;
        bleOptions = device;
        inputStream = new PipedInputStream();
        handler.post(() -> controller.startConnection());
    }

    public void attachBLE(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, PipedInputStream in, Object lock) {
        bleConnection = gatt;
        bleChannel = characteristic;
        inputStream = in;
        device = gatt == null ? null : gatt.getDevice();
        bleOptions = device;
        handler.post(() -> controller.startConnection());
    }

    public void disconnectBLE() {
        device = null;
        bleConnection = null;
        bleChannel = null;
        inputStream = null;
        handler.post(() -> controller.notifyBleDisconnected());
    }

    public void prepareConnection() {
        connectOptions = device;
    }

    /**
     * @return the stream attachBLE was given, or null
     */
    public PipedInputStream openInputStream() {
        return inputStream;
    }

    public boolean send(CommandBase packet) {
        pendingCommandId = packet.getCommandId();
        if (connected || bleConnection != null) {
            BluetoothLinkHelper.answer(controller, packet);
        }
        return true;
    }

    public byte getPendingCommandId() {
        return pendingCommandId;
    }

    public void onAcknowledged() {
    }

    public void onStatus(StatusInfo statusInfo) {
    }

    public void onReplyReceived() {
        pendingCommandId = 0;
    }
}
