/*
 * Stand-in for the card reader's audio-jack driver, which talks to the reader through the
 * headset socket and is not to be had here. It keeps the listener the controller hands it and
 * the settings it is given; it does no audio I/O and so reports no events yet.
 */
package com.bbpos.audio;

import android.content.Context;

import com.bbpos.bbdevice.AudioListener;

import java.util.Hashtable;

public class AudioChannel {
    private static AudioChannel instance;

    protected final Context context;
    protected final AudioListener listener;
    protected boolean detectDevicePlugged = false;

    protected AudioChannel(Context context, AudioListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * @return the process's one driver, made on the first call
     */
    public static synchronized AudioChannel create(Context context, AudioListener listener) {
        if (instance == null) {
            instance = new AudioChannel(context, listener);
        }
        return instance;
    }

    public void release() {
        synchronized (AudioChannel.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    public void setDetectDevicePlugged(boolean detectDevicePlugged) {
        this.detectDevicePlugged = detectDevicePlugged;
    }

    public boolean getDetectDevicePlugged() {
        return detectDevicePlugged;
    }

    public boolean isDevicePlugged() {
        return false;
    }

    public boolean isSessionInitialized() {
        return false;
    }

    /** Takes the amount; the reader's answer would come through the listener. */
    public boolean setAmount(Hashtable<String, Object> data) {
        return true;
    }

    public boolean setAmount(String amount, String cashbackAmount, String currencyCode, AudioTypes.AudioTransactionType transactionType) {
        return true;
    }

    public void startAudio() {
    }

    public void stopAudio() {
    }

    public void resetSession() {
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

    public void startSwipe() {
    }

    public void cancelCheckCard() {
    }

    public void cancelPinEntry() {
    }

    public void bypassPinEntry() {
    }

    public void sendPinEntryResult(String pin) {
    }

    public void startEmv(Hashtable<String, Object> data) {
    }

    public void selectApplication(int applicationIndex) {
    }

    public void cancelSelectApplication() {
    }

    public void sendServerConnectivity(boolean isConnected) {
    }

    public void sendOnlineProcessResult(String tlv) {
    }

    public void sendTerminalTime(String terminalTime) {
    }

    public void sendFinalConfirmResult(boolean isConfirmed) {
    }

    public void sendFinalConfirmResult(boolean isConfirmed, String issuerScriptResults) {
    }

    public void updateAID(Hashtable<String, String> data) {
    }

    public void updateTerminalSetting(String tlv) {
    }

    public void readAID(String aid) {
    }

    public void readTerminalSetting(String dol) {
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

    public void startPowerOn() {
    }

    public void powerOffIcc() {
    }

    public void sendApdu(String apdu) {
    }

    public void sendApduWithLength(String apdu, int apduLength) {
    }

    public void initSession(String vendorToken) {
    }

    public void startAutoConfig() {
    }

    public void cancelAutoConfig() {
    }

    public void setAutoConfig(String autoConfigSettings) {
    }

    public void resetConfig() {
    }

    public void startNfcDetection(Hashtable<String, Object> data) {
    }

    public void stopNfcDetection(Hashtable<String, Object> data) {
    }

    public void nfcDataExchange(Hashtable<String, Object> data) {
    }

    public void isDeviceHere() {
    }
}
