/*
 * Stand-in for the card reader's Bluetooth, serial and USB driver (it also runs the reader over
 * audio), which talks to the reader hardware and is not to be had here. It does no I/O: it talks
 * to the reader stand-in, com.bbpos.reader.CardReader, and answers as the driver does, through
 * the DriverCallback the controller hands it, posted to the main looper.
 *
 * A start call records the connection and links the driver to the reader (over audio only while
 * the reader is on the jack) and reports the connection: Bluetooth with the device the link hands
 * over as its connect options (see BluetoothScanner), serial and USB at once. A stop call unlinks
 * it and reports the end of a connection that was up; release unlinks it silently, and so do
 * disconnectBTv2/disconnectBLE, whose end the Bluetooth link reports.
 *
 * While it is linked, the commands it shares with AudioChannel answer as
 * com.bbpos.reader.ReaderDriver says (card check and its timeout, device info, the chip
 * transaction with the PIN asked for on the reader's KEYPAD, chip power, APDUs, NFC, encryption,
 * the session, the reader's CA public keys, terminal settings and AIDs); without a linked reader
 * a command answers as a silent reader does (over audio onNoAudioDeviceDetected, else a TIMEOUT
 * error). Its own: powerOnIcc and sendApdu(data), the connection's forms of startPowerOn and
 * sendApdu(apdu); powerDown (the reader goes off and stops answering), enterStandbyMode; the reader's GPRS and Wi-Fi settings (ReaderSettings), its
 * printer (ReaderPrinter) and its display, LEDs and keyed entries (ReaderDisplay, which is handed
 * post for the keys' answers); startPinEntry (the PIN keyed on the reader, CardReader.keypad) and
 * injectSessionKey, by the reader's keys (com.bbpos.reader.ReaderKeys). stopCommunication
 * answers nothing: the controller sends it just before the link goes down.
 */
package com.bbpos.driver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.DriverCallback;
import com.bbpos.reader.ReaderDisplay;
import com.bbpos.reader.ReaderDriver;
import com.bbpos.reader.ReaderKeys;
import com.bbpos.reader.ReaderPrinter;

import java.io.PipedInputStream;
import java.util.Hashtable;
import java.util.Objects;

public class BluetoothDriver extends ReaderDriver<DriverCallback> {

    public enum ConnectionType {
        AUDIO, USB, BLUETOOTH_2, BLUETOOTH_4, SERIAL
    }

    public enum DriverTransactionType {
        GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL
    }

    public enum DriverCurrencyCharacter {
        A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
        RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN,
        NEW_SHEKEL
    }

    public enum DriverCheckCardMode {
        SWIPE_OR_INSERT, SWIPE, INSERT, TAP, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP,
        MANUAL_PAN_ENTRY, QR_CODE
    }

    public enum DriverEmvOption {
        START, START_WITH_FORCE_ONLINE
    }

    public enum VasTerminalMode {
        VAS, DUAL, SINGLE, PAYMENT
    }

    public enum LedMode {
        DEFAULT, ON, OFF, FLASH
    }

    /** The connection of the last start call; null before one and after a stop. */
    protected ConnectionType connectionType = null;
    protected boolean audioFlag = false;
    protected final ReaderPrinter printer = ReaderPrinter.get();
    protected final ReaderDisplay display = ReaderDisplay.get();

    public BluetoothDriver(Context context, DriverCallback callback) {
        super(context, callback, BBDeviceController.PinEntrySource.KEYPAD);
    }

    /** Over audio onNoAudioDeviceDetected, else a TIMEOUT error. */
    @Override
    protected Runnable silentAnswer() {
        return connectionType == ConnectionType.AUDIO ? () -> listener.onNoAudioDeviceDetected()
                : () -> listener.onError(BBDeviceController.Error.TIMEOUT, "");
    }

    /** Starts the given connection: the reader answers through this driver from now on. */
    private void start(ConnectionType type, Runnable connected) {
        connectionType = type;
        reader.link(this);
        post(connected);
    }

    /** Ends the connection; if one was up, its end is reported with the given answer. */
    private void stop(Runnable disconnected) {
        if (connectionType != null && disconnected != null) {
            post(disconnected);
        }
        connectionType = null;
        reader.unlink(this);
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void startBluetooth2(byte connectCommand, Object connectOptions) {
        final BluetoothDevice device = connectOptions instanceof BluetoothDevice ? (BluetoothDevice) connectOptions : null;
        start(ConnectionType.BLUETOOTH_2, () -> listener.onBTv2Connected(device));
    }

    public void startBluetooth4(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, PipedInputStream in, Object options) {
        final BluetoothDevice device = options instanceof BluetoothDevice ? (BluetoothDevice) options : null;
        start(ConnectionType.BLUETOOTH_4, () -> listener.onBTv4Connected(device));
    }

    public void startSerial() {
        start(ConnectionType.SERIAL, () -> listener.onSerialConnected());
    }

    public void startUsb() {
        start(ConnectionType.USB, () -> listener.onUsbConnected());
    }

    public void startAudio() {
        connectionType = ConnectionType.AUDIO;
        if (reader.isOnJack()) {
            reader.link(this);
        }
    }

    public void setAudioFlag(boolean audioFlag) {
        this.audioFlag = audioFlag;
    }

    public void stopAudio() {
        stop(null);
    }

    public void stopUsb() {
        stop(() -> listener.onUsbDisconnected());
    }

    public void stopBluetooth2() {
        stop(() -> listener.onBTv2Disconnected());
    }

    public void stopBluetooth4() {
        stop(() -> listener.onBTv4Disconnected());
    }

    public void stopSerial() {
        stop(() -> listener.onSerialDisconnected());
    }

    public void release() {
        stop(null);
    }

    public void stopCommunication() {
    }

    public void disconnectBTv2() {
        stop(null);
    }

    public void disconnectBLE() {
        stop(null);
    }

    public void startPinEntry(Hashtable<String, Object> data) {
        if (linked()) {
            ReaderKeys.get().startPinEntry(data.get("pan") == null ? null : data.get("pan").toString(), replies);
        }
    }

    public void startGetPhoneNumber() {
        postIfLinked(() -> display.startGetPhoneNumber(listener, this::post));
    }

    public void cancelGetPhoneNumber() {
        postIfLinked(() -> display.cancelGetPhoneNumber(listener));
    }

    public void startPrint(Hashtable<String, Object> data) {
        postIfLinked(() -> printer.startPrint(data, listener));
    }

    public void sendPrintData(byte[] data) {
        postIfLinked(() -> printer.sendPrintData(data, listener));
    }

    public void displayPrompt(Hashtable<String, Object> data) {
        postIfLinked(() -> display.displayPrompt(data, listener, this::post));
    }

    public void cancelDisplayPrompt() {
        postIfLinked(() -> display.cancelDisplayPrompt(listener));
    }

    public void enableAccountSelection(Hashtable<String, Object> data) {
        postIfLinked(() -> display.enableAccountSelection(listener, this::post));
    }

    public void disableAccountSelection() {
        postIfLinked(() -> display.disableAccountSelection(listener));
    }

    public void enableInputAmount(Hashtable<String, Object> data) {
        postIfLinked(() -> display.enableInputAmount(data, listener, this::post));
    }

    public void disableInputAmount() {
        postIfLinked(() -> display.disableInputAmount(listener));
    }

    public void updateGprsSettings(Hashtable<String, String> data) {
        postIfLinked(() -> settings.updateGprsSettings(data, listener));
    }

    public void updateWiFiSettings(Hashtable<String, String> data) {
        postIfLinked(() -> settings.updateWiFiSettings(data, listener));
    }

    public void readGprsSettings() {
        postIfLinked(() -> settings.readGprsSettings(listener));
    }

    public void readWiFiSettings() {
        postIfLinked(() -> settings.readWiFiSettings(listener));
    }

    public void injectSessionKey(Hashtable<String, String> data) {
        if (linked()) {
            final Hashtable<String, String> result = ReaderKeys.get().injectSessionKey(data);
            post(() -> listener.onReturnInjectSessionKeyResult(result != null, result == null ? new Hashtable<String, String>() : result));
        }
    }

    public void powerOnIcc(Hashtable<String, Object> data) {
        startPowerOn();
    }

    /** Sends data's "apdu" (hex); an expected "apduLength" is not used. */
    public void sendApdu(Hashtable<String, Object> data) {
        sendApdu(Objects.toString(data.get("apdu"), ""));
    }

    public void powerDown() {
        if (linked()) {
            reader.unlink(this);
            post(() -> listener.onPowerDown());
        }
    }

    public void enterStandbyMode() {
        postIfLinked(() -> listener.onEnterStandbyMode());
    }

    public void controlLED(Hashtable<String, Object> data) {
        postIfLinked(() -> display.controlLED(data, listener));
    }
}
