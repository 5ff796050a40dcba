/*
 * Stand-in for the reader's Bluetooth link (classic and low energy): scanning, pairing and the
 * socket or GATT channel that carries the controller's frames. No radio is to be had here, so it
 * records what it is asked to do and sends nothing; it finds no device and reports no event yet.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.PipedInputStream;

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

    public BluetoothScanner(Context context, BBDeviceController controller) {
        this.context = context;
        this.controller = controller;
    }

    public void scan(String[] deviceNamePrefix, int scanTimeout) {
        scanning = true;
    }

    public void stopScan() {
        scanning = false;
    }

    public BluetoothDevice getPairedClassicDevice(BluetoothDevice device) {
        return null;
    }

    public void connectBTv2(BluetoothDevice device) {
        this.device = device;
        connected = true;
    }

    public void attachBTv2Socket(BluetoothDevice device, BluetoothSocket socket) {
        this.device = device;
        this.socket = socket;
        connected = true;
    }

    public void disconnectBTv2(BBDeviceController.NotifyID notifyId) {
        device = null;
        socket = null;
        connected = false;
    }

    public void initBLE() {
    }

    public void connectBLE(BluetoothDevice device) {
        this.device = device;
    }

    public void attachBLE(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, PipedInputStream in, Object lock) {
        bleConnection = gatt;
        bleChannel = characteristic;
        inputStream = in;
    }

    public void disconnectBLE() {
        device = null;
        bleConnection = null;
        bleChannel = null;
        inputStream = null;
    }

    public void prepareConnection() {
    }

    /**
     * @return the stream attachBLE was given, or null
     */
    public PipedInputStream openInputStream() {
        return inputStream;
    }

    public boolean send(CommandBase packet) {
        pendingCommandId = packet.getCommandId();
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
