/*
 * Relays each event of the Bluetooth, serial, USB and audio driver to the controller held in the
 * inherited controller field. Every method makes one direct call with its arguments unchanged, on
 * whatever thread the driver calls from. The class keeps no state of its own, so ordering and any
 * thread handoff are left to the controller. Most events keep their names; connection, card-check,
 * EMV log, balance, magnetic-stripe and VIPOS events go to notify methods instead.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;

import java.util.Hashtable;

/**
 * Takes the Bluetooth, serial, USB and audio driver's events to the controller. It has the
 * audio-jack events of AudioListener and the driver's own.
 */
public class DriverCallback extends AudioListener {
    /**
     * Declares no field of its own; the controller reference used below is the inherited one.
     */
    public DriverCallback(BBDeviceController controller) {
        super(controller);
    }

    /**
     * Version 2 links go to notifyBtConnected and version 4 links (next method) to
     * notifyBleConnected, so the controller learns the link type from which method is called; the
     * BluetoothDevice is passed as given.
     */
    public void onBTv2Connected(BluetoothDevice bluetoothDevice) {
        controller.notifyBtConnected(bluetoothDevice);
    }

    public void onBTv4Connected(BluetoothDevice bluetoothDevice) {
        controller.notifyBleConnected(bluetoothDevice);
    }

    /**
     * Disconnects are split the same way as connects, so each version's connect and disconnect
     * reach a matching pair of controller methods.
     */
    public void onBTv2Disconnected() {
        controller.notifyBtDisconnected();
    }

    public void onBTv4Disconnected() {
        controller.notifyBleDisconnected();
    }

    /**
     * Only version 2 has a not-found event here; no version 4 counterpart is relayed.
     */
    public void onBTv2DeviceNotFound() {
        controller.onBTv2DeviceNotFound();
    }

    /**
     * Serial and USB connects and disconnects use same-named controller methods, unlike Bluetooth,
     * which goes through notify methods.
     */
    public void onSerialConnected() {
        controller.onSerialConnected();
    }

    public void onSerialDisconnected() {
        controller.onSerialDisconnected();
    }

    public void onUsbConnected() {
        controller.onUsbConnected();
    }

    public void onUsbDisconnected() {
        controller.onUsbDisconnected();
    }

    public void onRequestDisconnect() {
        controller.onRequestDisconnect();
    }

    public void onPowerDown() {
        controller.onPowerDown();
    }

    public void onPowerButtonPressed() {
        controller.onPowerButtonPressed();
    }

    public void onEnterStandbyMode() {
        controller.onEnterStandbyMode();
    }

    /**
     * Card-check results go to notifyCheckCardResult rather than to a same-named method.
     */
    public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult) {
        controller.notifyCheckCardResult(checkCardResult);
    }

    public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult phoneEntryResult, String phoneNumber) {
        controller.onReturnPhoneNumber(phoneEntryResult, phoneNumber);
    }

    public void onReturnRemoveCAPKResult(boolean isSuccess) {
        controller.onReturnRemoveCAPKResult(isSuccess);
    }

    /**
     * Print events arrive as separate calls: data request with index and reprint flag, end,
     * cancel, result, and waiting for reprint or next. Each is relayed alone, and any order
     * between them comes from the driver.
     */
    public void onRequestPrintData(int index, boolean isReprint) {
        controller.onRequestPrintData(index, isReprint);
    }

    public void onPrintDataEnd() {
        controller.onPrintDataEnd();
    }

    public void onPrintDataCancelled() {
        controller.onPrintDataCancelled();
    }

    public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {
        controller.onReturnPrintResult(printResult);
    }

    public void onWaitingReprintOrPrintNext() {
        controller.onWaitingReprintOrPrintNext();
    }

    public void onDeviceDisplayingPrompt() {
        controller.onDeviceDisplayingPrompt();
    }

    public void onRequestKeypadResponse() {
        controller.onRequestKeypadResponse();
    }

    public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult result) {
        controller.onReturnDisplayPromptResult(result);
    }

    /**
     * Account selection and amount input each report enable and disable as their own success flag;
     * the chosen account type arrives later as an int with its result.
     */
    public void onReturnEnableAccountSelectionResult(boolean isSuccess) {
        controller.onReturnEnableAccountSelectionResult(isSuccess);
    }

    public void onReturnDisableAccountSelectionResult(boolean isSuccess) {
        controller.onReturnDisableAccountSelectionResult(isSuccess);
    }

    public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult result, int selectedAccountType) {
        controller.onReturnAccountSelectionResult(result, selectedAccountType);
    }

    public void onReturnEnableInputAmountResult(boolean isSuccess) {
        controller.onReturnEnableInputAmountResult(isSuccess);
    }

    public void onReturnDisableInputAmountResult(boolean isSuccess) {
        controller.onReturnDisableInputAmountResult(isSuccess);
    }

    public void onReturnAmount(Hashtable<String, String> data) {
        controller.onReturnAmount(data);
    }

    /**
     * Settings tables are passed by reference without a copy, so the controller and the driver
     * share the same Hashtable objects.
     */
    public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> result) {
        controller.onReturnUpdateGprsSettingsResult(isSuccess, result);
    }

    public void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> result) {
        controller.onReturnUpdateWiFiSettingsResult(isSuccess, result);
    }

    public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> data) {
        controller.onReturnReadGprsSettingsResult(isSuccess, data);
    }

    public void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> data) {
        controller.onReturnReadWiFiSettingsResult(isSuccess, data);
    }

    public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data) {
        controller.onReturnInjectSessionKeyResult(isSuccess, data);
    }

    public void onReturnControlLEDResult(boolean isSuccess, String message) {
        controller.onReturnControlLEDResult(isSuccess, message);
    }

    /**
     * Contactless display and tone requests already carry the controller's enum values, so no
     * mapping happens here.
     */
    public void onRequestDisplayAsterisk(int numOfAsterisk) {
        controller.onRequestDisplayAsterisk(numOfAsterisk);
    }

    public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus status) {
        controller.onRequestDisplayLEDIndicator(status);
    }

    public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone tone) {
        controller.onRequestProduceAudioTone(tone);
    }

    public void onRequestStartEmv() {
        controller.onRequestStartEmv();
    }

    /**
     * These three results match KeyInjectionListener's method signatures; the KSN tables are
     * relayed without a copy.
     */
    public void onReturnKeyExchangeResult(boolean isSuccess, Hashtable<String, String> ksnTable) {
        controller.onReturnKeyExchangeResult(isSuccess, ksnTable);
    }

    public void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable<String, String> ksnTable) {
        controller.onReturnInjectMasterKeyResult(isSuccess, ksnTable);
    }

    public void onReturnIntegrityCheckResult(boolean isSuccess) {
        controller.onReturnIntegrityCheckResult(isSuccess);
    }

    public void onReturnDisableInjectMasterKey(boolean isSuccess) {
        controller.onReturnDisableInjectMasterKey(isSuccess);
    }

    /**
     * PAN confirmation comes as a request with no data, followed by a separate result carrying the
     * confirmed flag.
     */
    public void onRequestPanConfirm() {
        controller.onRequestPanConfirm();
    }

    public void onReturnPanConfirmResult(boolean isConfirmed) {
        controller.onReturnPanConfirmResult(isConfirmed);
    }

    /**
     * Refer, advice and ID-verification requests pass their PAN or TLV string on unparsed.
     */
    public void onRequestReferProcess(String pan) {
        controller.onRequestReferProcess(pan);
    }

    public void onRequestAdviceProcess(String tlv) {
        controller.onRequestAdviceProcess(tlv);
    }

    public void onRequestVerifyID(String tlv) {
        controller.onRequestVerifyID(tlv);
    }

    /**
     * Logs, balance, magnetic-stripe number and both VIPOS results go to notify methods; the
     * arrays and tables are the driver's own objects.
     */
    public void onReturnEmvTransactionLog(String[] transactionLogs) {
        controller.notifyEmvTransactionLog(transactionLogs);
    }

    public void onReturnEmvLoadLog(String[] loadLogs) {
        controller.notifyEmvLoadLog(loadLogs);
    }

    public void onReturnEmvCardBalance(boolean isSuccess, String tlv) {
        controller.notifyEmvCardBalance(isSuccess, tlv);
    }

    public void onReturnMagStripeCardNumber(BBDeviceController.CheckCardResult checkCardResult, String cardNumber) {
        controller.notifyMagStripeCardNumber(checkCardResult, cardNumber);
    }

    /**
     * Batch results come as an Integer-keyed table, while the single exchange in the next method
     * carries one APDU string.
     */
    public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data) {
        controller.notifyViposBatchExchangeApduResult(data);
    }

    public void onReturnViposExchangeApduResult(String apdu) {
        controller.notifyViposExchangeApduResult(apdu);
    }
}
