/*
 * Forwards each callback from the audio driver, unchanged, to a controller method. Most go to the
 * method of the same name. onReturnTransactionResult goes to notifyTransactionResult instead, and
 * onReturnReadTerminalSettingResult goes to handleReadTerminalSettingResult. The only state is the
 * controller reference. Nothing here switches threads, so each controller method runs on the
 * thread the driver calls from.
 */
package com.bbpos.bbdevice;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Takes the audio-jack driver's events to the controller: each event calls the controller method
 * that reports it to the listener.
 */
public class AudioListener {
    /**
     * Set once in the constructor and never null-checked: a null controller makes every forwarding
     * call throw NullPointerException. It is protected, so subclasses can reach it.
     */
    protected final BBDeviceController controller;

    public AudioListener(BBDeviceController controller) {
        this.controller = controller;
    }

    public void onAudioDevicePlugged() {
        controller.onAudioDevicePlugged();
    }

    public void onAudioDeviceUnplugged() {
        controller.onAudioDeviceUnplugged();
    }

    public void onNoAudioDeviceDetected() {
        controller.onNoAudioDeviceDetected();
    }

    public void onDeviceHere(boolean isHere) {
        controller.onDeviceHere(isHere);
    }

    /**
     * The percentage is passed as is, with no range check or rounding.
     */
    public void onAudioAutoConfigProgressUpdate(double percentage) {
        controller.onAudioAutoConfigProgressUpdate(percentage);
    }

    /**
     * Both the flag and the settings string reach the controller unchanged; a null string is
     * forwarded as null.
     */
    public void onAudioAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {
        controller.onAudioAutoConfigCompleted(isDefaultSettings, autoConfigSettings);
    }

    public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError error) {
        controller.onAudioAutoConfigError(error);
    }

    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
        controller.onReturnDeviceInfo(deviceInfo);
    }

    public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
        controller.onWaitingForCard(checkCardMode);
    }

    /**
     * The same decodeData table object is handed on, not copied, so changes made by the controller
     * are visible to anyone holding the table.
     */
    public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        controller.onReturnCheckCardResult(checkCardResult, decodeData);
    }

    public void onReturnCancelCheckCardResult(boolean isSuccess) {
        controller.onReturnCancelCheckCardResult(isSuccess);
    }

    public void onRequestSetAmount() {
        controller.onRequestSetAmount();
    }

    public void onReturnAmountConfirmResult(boolean isConfirmed) {
        controller.onReturnAmountConfirmResult(isConfirmed);
    }

    /**
     * The application list is passed by reference, so its order is the driver's order.
     */
    public void onRequestSelectApplication(ArrayList<String> appList) {
        controller.onRequestSelectApplication(appList);
    }

    public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
        controller.onRequestPinEntry(pinEntrySource);
    }

    public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> data) {
        controller.onReturnPinEntryResult(pinEntryResult, data);
    }

    /**
     * The TLV string is forwarded as received, with no parsing or hex check.
     */
    public void onRequestOnlineProcess(String tlv) {
        controller.onRequestOnlineProcess(tlv);
    }

    public void onRequestCheckServerConnectivity() {
        controller.onRequestCheckServerConnectivity();
    }

    public void onRequestTerminalTime() {
        controller.onRequestTerminalTime();
    }

    public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
        controller.onRequestDisplayText(displayText);
    }

    public void onRequestClearDisplay() {
        controller.onRequestClearDisplay();
    }

    public void onRequestFinalConfirm() {
        controller.onRequestFinalConfirm();
    }

    /**
     * This does not go to an onReturnTransactionResult on the controller; it calls
     * notifyTransactionResult.
     */
    public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult, Hashtable<String, String> data) {
        controller.notifyTransactionResult(transactionResult, data);
    }

    public void onReturnBatchData(String tlv) {
        controller.onReturnBatchData(tlv);
    }

    public void onReturnReversalData(String tlv) {
        controller.onReturnReversalData(tlv);
    }

    public void onBatchDataDetected() {
        controller.onBatchDataDetected();
    }

    public void onReversalDataDetected() {
        controller.onReversalDataDetected();
    }

    public void onOnlineProcessDataDetected() {
        controller.onOnlineProcessDataDetected();
    }

    public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
        controller.onReturnEmvCardDataResult(isSuccess, tlv);
    }

    public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
        controller.onReturnEmvCardNumber(isSuccess, cardNumber);
    }

    /**
     * The list of CAPK objects is the driver's own list, passed by reference.
     */
    public void onReturnCAPKList(List<CAPK> capkList) {
        controller.onReturnCAPKList(capkList);
    }

    public void onReturnCAPKDetail(CAPK capk) {
        controller.onReturnCAPKDetail(capk);
    }

    public void onReturnCAPKLocation(String location) {
        controller.onReturnCAPKLocation(location);
    }

    public void onReturnUpdateCAPKResult(boolean isSuccess) {
        controller.onReturnUpdateCAPKResult(isSuccess);
    }

    public void onReturnEmvReportList(Hashtable<String, String> data) {
        controller.onReturnEmvReportList(data);
    }

    public void onReturnEmvReport(String tlv) {
        controller.onReturnEmvReport(tlv);
    }

    public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> data) {
        controller.onReturnEncryptPinResult(isSuccess, data);
    }

    public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {
        controller.onReturnEncryptDataResult(isSuccess, data);
    }

    /**
     * atrLength is forwarded separately from atr, and nothing checks that the two agree.
     */
    public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
        controller.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
    }

    public void onReturnPowerOffIccResult(boolean isSuccess) {
        controller.onReturnPowerOffIccResult(isSuccess);
    }

    /**
     * The table holds Object values, so the controller must cast each entry to the type it
     * expects.
     */
    public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> data) {
        controller.onReturnApduResult(isSuccess, data);
    }

    public void onSessionInitialized() {
        controller.onSessionInitialized();
    }

    public void onSessionError(BBDeviceController.SessionError error, String errorMessage) {
        controller.onSessionError(error, errorMessage);
    }

    public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult result, Hashtable<String, Object> data) {
        controller.onReturnNfcDetectCardResult(result, data);
    }

    public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data) {
        controller.onReturnNfcDataExchangeResult(isSuccess, data);
    }

    public void onReturnVasResult(BBDeviceController.VASResult vasResult, Hashtable<String, Object> data) {
        controller.onReturnVasResult(vasResult, data);
    }

    public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> result) {
        controller.onReturnUpdateAIDResult(result);
    }

    public void onReturnReadAIDResult(Hashtable<String, Object> data) {
        controller.onReturnReadAIDResult(data);
    }

    public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus status) {
        controller.onReturnUpdateTerminalSettingResult(status);
    }

    /**
     * This goes to handleReadTerminalSettingResult, not to a controller method named like this
     * one.
     */
    public void onReturnReadTerminalSettingResult(BBDeviceController.TerminalSettingStatus status, String data) {
        controller.handleReadTerminalSettingResult(status, data);
    }

    public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {
        controller.onBatteryLow(batteryStatus);
    }

    public void onDeviceReset() {
        controller.onDeviceReset();
    }

    /**
     * The error code and its message are forwarded together; either may be null as far as this
     * method is concerned.
     */
    public void onError(BBDeviceController.Error error, String errorMessage) {
        controller.onError(error, errorMessage);
    }
}
