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
 * Where to add a command: in its method, checkReader() (the reader linked, else the answer of a
 * silent reader is posted), state or computations from CardReader, then post(...) the callback
 * call. Linked now: getDeviceInfo, isDeviceHere, checkCard (swipes come back through the
 * CardReader.Link methods below, as a low battery does), powerDown (the reader goes off and stops
 * answering), enterStandbyMode; the reader's stored keys and settings (ReaderSettings: CA public
 * keys, terminal settings, AIDs, GPRS and Wi-Fi settings), its printer (ReaderPrinter) and its
 * display, LEDs and keyed entries (ReaderDisplay, which is handed post for the keys' answers);
 * startPinEntry (the PIN keyed on the reader, CardReader.keypad), cancelPinEntry and
 * injectSessionKey, by the reader's keys (com.bbpos.reader.ReaderKeys).
 * Other commands answer nothing yet.
 */
package com.bbpos.driver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.DriverCallback;
import com.bbpos.reader.CardReader;
import com.bbpos.reader.ReaderDisplay;
import com.bbpos.reader.ReaderKeys;
import com.bbpos.reader.ReaderPrinter;
import com.bbpos.reader.ReaderSettings;

import java.io.PipedInputStream;
import java.util.Hashtable;

public class BluetoothDriver implements CardReader.Link {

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

    protected final Context context;
    protected final DriverCallback callback;
    /** The connection of the last start call; null before one and after a stop. */
    protected ConnectionType connectionType = null;
    protected boolean audioFlag = false;
    protected final CardReader reader = CardReader.get();
    protected final ReaderSettings settings = ReaderSettings.get();
    protected final ReaderPrinter printer = ReaderPrinter.get();
    protected final ReaderDisplay display = ReaderDisplay.get();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BluetoothDriver(Context context, DriverCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /** Delivers an answer to the controller as the driver does: later, on the main looper. */
    protected void post(Runnable answer) {
        handler.post(answer);
    }

    /**
     * @return whether the reader answers this driver, i.e. is linked to it; if not, the answer
     * of a silent reader is posted (over audio onNoAudioDeviceDetected, else a TIMEOUT error)
     */
    protected boolean checkReader() {
        if (reader.isLinkedTo(this)) {
            return true;
        }
        Runnable silent = connectionType == ConnectionType.AUDIO ? () -> callback.onNoAudioDeviceDetected()
                : () -> callback.onError(BBDeviceController.Error.TIMEOUT, "");
        post(silent);
        return false;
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

    @Override
    public void onCardResult(final BBDeviceController.CheckCardResult result, final Hashtable<String, String> decodeData) {
        post(() -> callback.onReturnCheckCardResult(result, decodeData));
    }

    @Override
    public void onBatteryLow(final BBDeviceController.BatteryStatus status) {
        post(() -> callback.onBatteryLow(status));
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void startBluetooth2(byte connectCommand, Object connectOptions) {
        final BluetoothDevice device = connectOptions instanceof BluetoothDevice ? (BluetoothDevice) connectOptions : null;
        start(ConnectionType.BLUETOOTH_2, () -> callback.onBTv2Connected(device));
    }

    public void startBluetooth4(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, PipedInputStream in, Object options) {
        final BluetoothDevice device = options instanceof BluetoothDevice ? (BluetoothDevice) options : null;
        start(ConnectionType.BLUETOOTH_4, () -> callback.onBTv4Connected(device));
    }

    public void startSerial() {
        start(ConnectionType.SERIAL, () -> callback.onSerialConnected());
    }

    public void startUsb() {
        start(ConnectionType.USB, () -> callback.onUsbConnected());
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
        stop(() -> callback.onUsbDisconnected());
    }

    public void stopBluetooth2() {
        stop(() -> callback.onBTv2Disconnected());
    }

    public void stopBluetooth4() {
        stop(() -> callback.onBTv4Disconnected());
    }

    public void stopSerial() {
        stop(() -> callback.onSerialDisconnected());
    }

    public void release() {
        stop(null);
    }

    public boolean isSessionInitialized() {
        return false;
    }

    /** Takes the amount; the reader's answer would come through the callback. */
    public boolean setAmount(Hashtable<String, Object> data) {
        return true;
    }

    public void stopCommunication() {
    }

    public void disconnectBTv2() {
        stop(null);
    }

    public void disconnectBLE() {
        stop(null);
    }

    public void sendRawCommand(String command) {
    }

    public void resetDevice() {
    }

    public void getDeviceInfo() {
        if (checkReader()) {
            final Hashtable<String, String> deviceInfo = reader.getDeviceInfo();
            post(() -> callback.onReturnDeviceInfo(deviceInfo));
        }
    }

    public void getKsn() {
    }

    public void cancelSetAmount() {
    }

    public void checkCard(Hashtable<String, Object> data) {
        if (checkReader()) {
            final BBDeviceController.CheckCardMode mode = BBDeviceController.CheckCardMode.valueOf(
                    ((DriverCheckCardMode) data.get("checkCardMode")).name());
            reader.waitForCard(mode);
            post(() -> callback.onWaitingForCard(mode));
        }
    }

    public void cancelCheckCard() {
    }

    public void startPinEntry(Hashtable<String, Object> data) {
        if (checkReader()) {
            ReaderKeys.get().startPinEntry(data.get("pan") == null ? null : data.get("pan").toString(),
                    answer -> post(() -> answer.accept(callback)));
        }
    }

    public void cancelPinEntry() {
        if (checkReader()) {
            ReaderKeys.get().cancelPinEntry();
        }
    }

    public void bypassPinEntry() {
    }

    public void sendPinEntryResult(String pin) {
    }

    public void startGetPhoneNumber() {
        if (checkReader()) {
            post(() -> display.startGetPhoneNumber(callback, this::post));
        }
    }

    public void cancelGetPhoneNumber() {
        if (checkReader()) {
            post(() -> display.cancelGetPhoneNumber(callback));
        }
    }

    public void startEmv(Hashtable<String, Object> data) {
    }

    public void selectApplication(int applicationIndex) {
    }

    public void cancelSelectApplication() {
    }

    public void sendOnlineProcessResult(String tlv) {
    }

    public void sendTerminalTime(String terminalTime) {
    }

    public void sendFinalConfirmResult(boolean isConfirmed) {
    }

    public void sendFinalConfirmResult(boolean isConfirmed, String issuerScriptResults) {
    }

    public void startPrint(Hashtable<String, Object> data) {
        if (checkReader()) {
            post(() -> printer.startPrint(data, callback));
        }
    }

    public void sendPrintData(byte[] data) {
        if (checkReader()) {
            post(() -> printer.sendPrintData(data, callback));
        }
    }

    public void displayPrompt(Hashtable<String, Object> data) {
        if (checkReader()) {
            post(() -> display.displayPrompt(data, callback, this::post));
        }
    }

    public void cancelDisplayPrompt() {
        if (checkReader()) {
            post(() -> display.cancelDisplayPrompt(callback));
        }
    }

    public void enableAccountSelection(Hashtable<String, Object> data) {
        if (checkReader()) {
            post(() -> display.enableAccountSelection(callback, this::post));
        }
    }

    public void disableAccountSelection() {
        if (checkReader()) {
            post(() -> display.disableAccountSelection(callback));
        }
    }

    public void enableInputAmount(Hashtable<String, Object> data) {
        if (checkReader()) {
            post(() -> display.enableInputAmount(data, callback, this::post));
        }
    }

    public void disableInputAmount() {
        if (checkReader()) {
            post(() -> display.disableInputAmount(callback));
        }
    }

    public void updateAID(Hashtable<String, String> data) {
        if (checkReader()) {
            post(() -> settings.updateAID(data, callback));
        }
    }

    public void updateGprsSettings(Hashtable<String, String> data) {
        if (checkReader()) {
            post(() -> settings.updateGprsSettings(data, callback));
        }
    }

    public void updateTerminalSetting(String tlv) {
        if (checkReader()) {
            post(() -> settings.updateTerminalSetting(tlv, callback));
        }
    }

    public void updateWiFiSettings(Hashtable<String, String> data) {
        if (checkReader()) {
            post(() -> settings.updateWiFiSettings(data, callback));
        }
    }

    public void readAID(String aid) {
        if (checkReader()) {
            post(() -> settings.readAID(aid, callback));
        }
    }

    public void readGprsSettings() {
        if (checkReader()) {
            post(() -> settings.readGprsSettings(callback));
        }
    }

    public void readTerminalSetting(String dol) {
        if (checkReader()) {
            post(() -> settings.readTerminalSetting(dol, callback));
        }
    }

    public void readWiFiSettings() {
        if (checkReader()) {
            post(() -> settings.readWiFiSettings(callback));
        }
    }

    public void getEmvCardData() {
    }

    public void getEmvCardNumber() {
    }

    public void getCAPKList() {
        if (checkReader()) {
            post(() -> settings.getCAPKList(callback));
        }
    }

    public void getCAPKDetail(String location) {
        if (checkReader()) {
            post(() -> settings.getCAPKDetail(location, callback));
        }
    }

    public void findCAPKLocation(Hashtable<String, String> data) {
        if (checkReader()) {
            post(() -> settings.findCAPKLocation(data, callback));
        }
    }

    public void updateCAPK(Hashtable<String, String> capk) {
        if (checkReader()) {
            post(() -> settings.updateCAPK(capk, callback));
        }
    }

    public void getEmvReportList() {
    }

    public void getEmvReport(String applicationIndex) {
    }

    public void encryptPin(Hashtable<String, Object> data) {
    }

    public void encryptDataWithSettings(Hashtable<String, Object> data) {
    }

    public void injectSessionKey(Hashtable<String, String> data) {
        if (checkReader()) {
            final Hashtable<String, String> result = ReaderKeys.get().injectSessionKey(data);
            post(() -> callback.onReturnInjectSessionKeyResult(result != null, result == null ? new Hashtable<String, String>() : result));
        }
    }

    public void powerOnIcc(Hashtable<String, Object> data) {
    }

    public void powerOffIcc() {
    }

    public void sendApdu(Hashtable<String, Object> data) {
    }

    public void initSession(String vendorToken) {
    }

    public void resetSession() {
    }

    public void startNfcDetection(Hashtable<String, Object> data) {
    }

    public void stopNfcDetection(Hashtable<String, Object> data) {
    }

    public void nfcDataExchange(Hashtable<String, Object> data) {
    }

    public void powerDown() {
        if (checkReader()) {
            reader.unlink(this);
            post(() -> callback.onPowerDown());
        }
    }

    public void enterStandbyMode() {
        if (checkReader()) {
            post(() -> callback.onEnterStandbyMode());
        }
    }

    public void controlLED(Hashtable<String, Object> data) {
        if (checkReader()) {
            post(() -> display.controlLED(data, callback));
        }
    }

    public void isDeviceHere() {
        final boolean isHere = reader.isLinkedTo(this);
        post(() -> callback.onDeviceHere(isHere));
    }
}
