/*
 * Stand-in for the card reader's Bluetooth, serial and USB driver (it also runs the reader over
 * audio), which talks to the reader hardware and is not to be had here. It keeps the callback
 * the controller hands it and records which connection it was started on; it does no I/O and so
 * reports no events yet.
 */
package com.bbpos.driver;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bbpos.bbdevice.DriverCallback;

import java.io.PipedInputStream;
import java.util.Hashtable;

public class BluetoothDriver {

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

    public BluetoothDriver(Context context, DriverCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void startBluetooth2(byte connectCommand, Object connectOptions) {
        connectionType = ConnectionType.BLUETOOTH_2;
    }

    public void startBluetooth4(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, PipedInputStream in, Object options) {
        connectionType = ConnectionType.BLUETOOTH_4;
    }

    public void startSerial() {
        connectionType = ConnectionType.SERIAL;
    }

    public void startUsb() {
        connectionType = ConnectionType.USB;
    }

    public void startAudio() {
        connectionType = ConnectionType.AUDIO;
    }

    public void setAudioFlag(boolean audioFlag) {
        this.audioFlag = audioFlag;
    }

    public void stopAudio() {
        connectionType = null;
    }

    public void stopUsb() {
        connectionType = null;
    }

    public void stopBluetooth2() {
        connectionType = null;
    }

    public void stopBluetooth4() {
        connectionType = null;
    }

    public void stopSerial() {
        connectionType = null;
    }

    public void release() {
        connectionType = null;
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
    }

    public void disconnectBLE() {
    }

    public void sendRawCommand(String command) {
    }

    public void resetDevice() {
    }

    public void getDeviceInfo() {
    }

    public void getKsn() {
    }

    public void cancelSetAmount() {
    }

    public void checkCard(Hashtable<String, Object> data) {
    }

    public void cancelCheckCard() {
    }

    public void startPinEntry(Hashtable<String, Object> data) {
    }

    public void cancelPinEntry() {
    }

    public void bypassPinEntry() {
    }

    public void sendPinEntryResult(String pin) {
    }

    public void startGetPhoneNumber() {
    }

    public void cancelGetPhoneNumber() {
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
    }

    public void sendPrintData(byte[] data) {
    }

    public void displayPrompt(Hashtable<String, Object> data) {
    }

    public void cancelDisplayPrompt() {
    }

    public void enableAccountSelection(Hashtable<String, Object> data) {
    }

    public void disableAccountSelection() {
    }

    public void enableInputAmount(Hashtable<String, Object> data) {
    }

    public void disableInputAmount() {
    }

    public void updateAID(Hashtable<String, String> data) {
    }

    public void updateGprsSettings(Hashtable<String, String> data) {
    }

    public void updateTerminalSetting(String tlv) {
    }

    public void updateWiFiSettings(Hashtable<String, String> data) {
    }

    public void readAID(String aid) {
    }

    public void readGprsSettings() {
    }

    public void readTerminalSetting(String dol) {
    }

    public void readWiFiSettings() {
    }

    public void getEmvCardData() {
    }

    public void getEmvCardNumber() {
    }

    public void getCAPKList() {
    }

    public void getCAPKDetail(String location) {
    }

    public void findCAPKLocation(Hashtable<String, String> data) {
    }

    public void updateCAPK(Hashtable<String, String> capk) {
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
    }

    public void enterStandbyMode() {
    }

    public void controlLED(Hashtable<String, Object> data) {
    }

    public void isDeviceHere() {
    }
}
