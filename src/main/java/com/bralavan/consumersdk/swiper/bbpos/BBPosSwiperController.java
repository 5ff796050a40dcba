/*
 * Adapts the BBPOS device SDK to the SDK's SwiperDevice contract for magnetic-stripe reads over
 * the audio jack. The constructor obtains the BBDeviceController with this object as its listener,
 * turns on plug detection and starts audio. Plug events then drive startCapture, which issues
 * checkCard, and the SDK answers through onReturnCheckCardResult, onError and the other listener
 * callbacks. Each result reaches the SwiperDriverCallback, or the package Listener, through a
 * runnable posted to a main-looper Handler. stopCapture releases the controller and clears the
 * callback, after which callback notifications are dropped.
 */
package com.bralavan.consumersdk.swiper.bbpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import com.bralavan.consumersdk.swiper.reader.callback.SwiperDriverCallback;
import com.bralavan.consumersdk.swiper.reader.device.CardData;
import com.bralavan.consumersdk.swiper.reader.device.SwiperDevice;
import com.bralavan.consumersdk.swiper.keystore.PixelKeyStore;
import com.bralavan.consumersdk.swiper.keystore.SwiperCardParser;
import com.bralavan.consumersdk.swiper.enums.BatteryState;
import com.bralavan.consumersdk.swiper.enums.SwiperCaptureMode;
import com.bralavan.consumersdk.swiper.enums.SwiperError;
import com.bralavan.consumersdk.utils.SdkLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * BBPOS specific accessories' controller
 */

public final class BBPosSwiperController implements BBDeviceController.BBDeviceControllerListener, SwiperDevice {

    private static final String TAG = BBPosSwiperController.class.getName();

    /**
     * Formats the current time as two-digit year, month, day, hour, minute and second with no
     * separators, twelve characters in all; being static, one instance is shared by every
     * controller.
     */
    private static final SimpleDateFormat terminalTimeFormat = new SimpleDateFormat("yyMMddHHmmss",
            Locale.US);
    /**
     * Receiver of all reader results; stopCapture sets it to null, which silences every posted
     * notification that has not yet run.
     */
    private SwiperDriverCallback callback;
    /**
     * Mode last passed to startCapture; checkCard converts it to the BBPOS check-card mode.
     */
    private SwiperCaptureMode captureMode;

    /**
     * The one SDK controller; stopCapture sets it to null, which is why most uses check it first.
     */
    private BBDeviceController bbDeviceController;
    /**
     * Bound to the application's main looper, so every notify method delivers on the main thread
     * whichever thread the SDK calls back on.
     */
    private Handler mainHandler;

    /**
     * Whether the reader is plugged into the audio jack; it filters out repeated plug and unplug
     * events and is the only gate in startCapture.
     */
    private boolean audioPlugged;
    /**
     * Optional receiver of audio-plug and presence events; notifyAudioPlugged and notifyDeviceHere
     * skip it when null.
     */
    private Listener listener;

    /**
     * The field is always null on entry, so each new instance fetches the controller with itself
     * as listener, enables plug detection and starts audio right away.
     */
    public BBPosSwiperController(@NonNull Context context, @NonNull SwiperDriverCallback callback) {
        SdkLogger.logDebug(TAG, "[BBSwiperController]" );
        this.callback = callback;
        mainHandler = new Handler(context.getApplicationContext().getMainLooper());

        if (bbDeviceController == null) {
            bbDeviceController = BBDeviceController.getInstance(context, this);


            // Requests plug-detection events; capture is started automatically only from
            // onAudioDevicePlugged.
            bbDeviceController.setDetectAudioDevicePlugged(true);
            SdkLogger.logDebug(TAG, "[BBSwiper init ]::[BBDevice Api Version]::[" + BBDeviceController.getApiVersion() + "]");
            startSwiper();
        }
    }

    // BBPOS BBDeviceControllerListener implementation
    @Override
    public void onAudioDevicePlugged() {
        SdkLogger.logDebug(TAG, "[onDevicePlugged]");
        // A plug event while already plugged is ignored, so setup and capture run once per
        // insertion.
        if (!audioPlugged) {
            audioPlugged = true;
            notifyDeviceConnected();
            // Auto-configuration is applied only while the PixelKeyStore flag is off;
            // configureAudioAutoConfig turns it on, so later insertions skip this step.
            if (!PixelKeyStore.isEnabled()) {
               if(bbDeviceController!=null) {
                   configureAudioAutoConfig();
               }
            }
            // audioPlugged is already true here, so startCapture goes straight to checkCard
            // instead of reporting NOT_CONNECTED.
            startCapture(SwiperCaptureMode.SWIPE_INSERT);
            notifyAudioPlugged(true);
        }
    }

    @Override
    public void onAudioDeviceUnplugged() {
        SdkLogger.logDebug(TAG, "[onDeviceUnplugged]");
        // Only a transition from plugged to unplugged notifies; a second unplug event does
        // nothing.
        if (audioPlugged) {
            audioPlugged = false;
            notifyDeviceDisconnected();
            notifyAudioPlugged(false);
        }
    }

    @Override
    public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
        SdkLogger.logDebug(TAG, "[onWaitingForCard]::[" + checkCardMode.toString() + "]");
        // Only the swipe and insert modes signal readiness; any other mode is just logged.
        switch (checkCardMode) {
            case SWIPE:
            case SWIPE_OR_INSERT:
            case INSERT:
                notifyCardWaiting();
                break;

        }
    }

    @Override
    public void onWaitingReprintOrPrintNext() {

    }

    @Override
    public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        SdkLogger.logDebug(TAG, "[onReturnCheckCardResult]::[" + checkCardResult.toString() + "]");
        // Only MSR yields card data; tap and chip outcomes are reported as unsupported, failed
        // swipes as BAD_READ and NO_CARD as a read timeout. For example, an inserted chip card
        // gives EMV_CARD_NOT_SUPPORTED, and a result not listed here is only logged.
        switch (checkCardResult) {
            case MSR:
                processSwipe(decodeData);
                break;
            case TAP_CARD_DETECTED:
                notifyError(SwiperError.CONTACTLESS_NOT_SUPPORTED, null);
                break;
            case USE_ICC_CARD:
            case INSERTED_CARD:
            case NOT_ICC:
                notifyError(SwiperError.EMV_CARD_NOT_SUPPORTED, null);
                break;

            case BAD_SWIPE:
            case MAG_HEAD_FAIL:
                notifyError(SwiperError.BAD_READ, null);
                break;

            case NO_CARD:
                notifyError(SwiperError.CARD_READ_TIME_OUT, null);
                break;
        }
    }

    @Override
    public void onReturnEncryptDataResult(boolean b, Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean b, Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnEncryptPinResult(boolean b, Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnEnableInputAmountResult(boolean b) {

    }

    @Override
    public void onReturnEnableAccountSelectionResult(boolean b) {

    }

    @Override
    public void onReturnReadTerminalSettingResult(Hashtable<String, Object> hashtable) {

    }

    @Override
    public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus) {

    }

    @Override
    public void onReturnReadAIDResult(Hashtable<String, Object> hashtable) {

    }

    @Override
    public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> terminalSettingStatusHashtable) {

    }

    @Override
    public void onReturnReadGprsSettingsResult(boolean b, Hashtable<String, Object> hashtable) {

    }

    @Override
    public void onReturnUpdateGprsSettingsResult(boolean b, Hashtable<String, BBDeviceController.TerminalSettingStatus> terminalSettingStatusHashtable) {

    }

    @Override
    public void onReturnReadWiFiSettingsResult(boolean b, Hashtable<String, Object> hashtable) {

    }

    @Override
    public void onReturnUpdateWiFiSettingsResult(boolean b, Hashtable<String, BBDeviceController.TerminalSettingStatus> terminalSettingStatusHashtable) {

    }

    @Override
    public void onReturnAmount(Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult accountSelectionResult, int i) {

    }

    @Override
    public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {

    }

    @Override
    public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> hashtable) {
        SdkLogger.logDebug(TAG, "[onReturnPinEntryResult]::[" + pinEntryResult.toString() + "]");
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean b) {
        SdkLogger.logDebug(TAG, "[onReturnCancelCheckCardResult]::[" + b + "]");
    }

    @Override
    public void onReturnCAPKList(List<CAPK> list) {

    }

    @Override
    public void onReturnCAPKDetail(CAPK capk) {

    }

    @Override
    public void onReturnCAPKLocation(String s) {

    }

    @Override
    public void onReturnUpdateCAPKResult(boolean b) {

    }

    @Override
    public void onReturnRemoveCAPKResult(boolean b) {

    }

    @Override
    public void onReturnDisableInputAmountResult(boolean b) {

    }

    @Override
    public void onReturnDisableAccountSelectionResult(boolean b) {

    }

    @Override
    public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {

    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnEmvReport(String s) {

    }

    @Override
    public void onReturnBatchData(String s) {

    }

    @Override
    public void onReturnReversalData(String s) {

    }

    @Override
    public void onReturnAmountConfirmResult(boolean b) {

    }

    @Override
    public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult phoneEntryResult, String s) {

    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> hashtable) {
        SdkLogger.logDebug(TAG, "[onReturnDeviceInfo]::[" + hashtable + "]");
    }

    @Override
    public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {

    }

    @Override
    public void onReturnPowerOffIccResult(boolean b) {

    }

    @Override
    public void onReturnApduResult(boolean b, Hashtable<String, Object> hashtable) {

    }

    @Override
    public void onReturnEmvCardDataResult(boolean b, String s) {

    }

    @Override
    public void onReturnEmvCardNumber(boolean b, String s) {

    }


    @Override
    public void onRequestSelectApplication(ArrayList<String> arrayList) {

    }

    @Override
    public void onRequestSetAmount() {

    }

    @Override
    public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
        SdkLogger.logDebug(TAG, "[onRequestPinEntry]::[" + pinEntrySource.toString() + "]");
    }

    @Override
    public void onRequestOnlineProcess(String s) {

    }

    @Override
    public void onRequestTerminalTime() {

        // Answers the SDK's time request with the device's current local time in
        // terminalTimeFormat.
        bbDeviceController.sendTerminalTime(terminalTimeFormat.format(Calendar.getInstance().getTime()));
    }

    @Override
    public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {

    }

    @Override
    public void onRequestDisplayAsterisk(int i) {

    }

    @Override
    public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus) {

    }

    @Override
    public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone contactlessStatusTone) {

    }

    @Override
    public void onRequestClearDisplay() {

    }

    @Override
    public void onRequestFinalConfirm() {

    }

    @Override
    public void onRequestPrintData(int i, boolean b) {

    }

    @Override
    public void onAudioAutoConfigProgressUpdate(double v) {

    }

    @Override
    public void onAudioAutoConfigCompleted(boolean b, String s) {

    }

    @Override
    public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError audioAutoConfigError) {

    }


    @Override
    public void onPrintDataCancelled() {

    }

    @Override
    public void onPrintDataEnd() {

    }

    @Override
    public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {
        SdkLogger.logDebug(TAG, "[onBatteryLow]::[" + batteryStatus + "]");
        // Translates by position, so BatteryState must declare its constants in the same order as
        // BBDeviceController.BatteryStatus and have at least as many, or values() throws
        // ArrayIndexOutOfBoundsException.
        notifyBatteryState(BatteryState.values()[batteryStatus.ordinal()]);
    }

    @Override
    public void onNoAudioDeviceDetected() {
        // Reports a disconnection but leaves audioPlugged as it is.
        notifyDeviceDisconnected();
        SdkLogger.logDebug(TAG, "[onNoAudioDeviceDetected]");

    }

    @Override
    public void onDeviceHere(boolean isHere) {
        Log.d(TAG, "[onDeviceHere]::[" + isHere + "]");
        // Presence goes to the callback as a connect or disconnect and to the Listener as the raw
        // flag.
        if (isHere) {
            notifyDeviceConnected();
        } else {
            notifyDeviceDisconnected();
        }

        notifyDeviceHere(isHere);
    }


    @Override
    public void onPowerDown() {

    }

    @Override
    public void onPowerButtonPressed() {

    }

    @Override
    public void onDeviceReset() {

    }

    @Override
    public void onEnterStandbyMode() {

    }

    @Override
    public void onReturnNfcDataExchangeResult(boolean b, Hashtable<String, String> hashtable) {

    }


    @Override
    public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> hashtable) {

    }

    @Override
    public void onReturnControlLEDResult(boolean b, String s) {

    }


    @Override
    public void onReturnVasResult(BBDeviceController.VASResult vasResult, Hashtable<String, Object> hashtable) {

    }

    @Override
    public void onRequestStartEmv() {

    }

    @Override
    public void onDeviceDisplayingPrompt() {

    }

    @Override
    public void onRequestKeypadResponse() {

    }

    @Override
    public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult displayPromptResult) {

    }

    @Override
    public void onBarcodeReaderConnected() {

    }

    @Override
    public void onBarcodeReaderDisconnected() {

    }

    @Override
    public void onReturnBarcode(String barcode) {

    }

    @Override
    public void onBTReturnScanResults(List<BluetoothDevice> list) {

    }

    @Override
    public void onBTConnected(BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void onBTDisconnected() {

    }

    @Override
    public void onBTScanTimeout() {

    }

    @Override
    public void onBTScanStopped() {

    }


    @Override
    public void onError(BBDeviceController.Error error, String message) {
        SdkLogger.logDebug(TAG, "[onError]::[" + error + "]::[" + message + "]");
        // UNKNOWN, and any error not listed below, keeps this default.
        SwiperError swiperError = SwiperError.UNKNOWN;
        switch (error) {
            case UNKNOWN:
                break;
            case CMD_NOT_AVAILABLE:
                swiperError = SwiperError.COMMAND_NOT_AVAILABLE;
                break;
            // Timeouts and transport failures (this case, CRC, COMM, serial start and a full
            // channel buffer) all become COMMUNICATION_ERROR.
            case TIMEOUT:
                swiperError = SwiperError.COMMUNICATION_ERROR;
                break;
            case DEVICE_BUSY:
                swiperError = SwiperError.DEVICE_BUSY;
                break;
            case INPUT_OUT_OF_RANGE:
            case INPUT_INVALID_FORMAT:
            case INPUT_INVALID:
                swiperError = SwiperError.INVALID_INPUT_DATA;
                break;
            case CASHBACK_NOT_SUPPORTED:
                swiperError = SwiperError.CASH_BACK_NOT_SUPPORTED;
                break;
            case CRC_ERROR:
            case COMM_ERROR:
                swiperError = SwiperError.COMMUNICATION_ERROR;
                break;
            case FAIL_TO_START_BT:
                swiperError = SwiperError.BT_NOT_SUPPORTED;
                break;
            case VOLUME_WARNING_NOT_ACCEPTED:
                swiperError = SwiperError.WARNING_VOLUME_NOT_ACCEPTED;
                break;

            // Audio start failure, a function invalid for the current connection mode and an
            // uninitialized link all become ERROR_PROCESSING.
            case FAIL_TO_START_AUDIO:
                swiperError = SwiperError.ERROR_PROCESSING;
                break;
            case INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE:
            case COMM_LINK_UNINITIALIZED:
                swiperError = SwiperError.ERROR_PROCESSING;
                break;
            case BTV4_NOT_SUPPORTED:
                swiperError = SwiperError.BT_NOT_SUPPORTED;
                break;
            case FAIL_TO_START_SERIAL:
                swiperError = SwiperError.COMMUNICATION_ERROR;
                break;
            // Every USB failure, whether device missing, permission denied or unsupported, becomes
            // USB_NOT_SUPPORTED.
            case USB_DEVICE_NOT_FOUND:
            case USB_DEVICE_PERMISSION_DENIED:
            case USB_NOT_SUPPORTED:
                swiperError = SwiperError.USB_NOT_SUPPORTED;
                break;
            case CHANNEL_BUFFER_FULL:
                swiperError = SwiperError.COMMUNICATION_ERROR;
                break;
            // Bluetooth start failure, BTV4_NOT_SUPPORTED and denied Bluetooth permission all
            // become BT_NOT_SUPPORTED.
            case BLUETOOTH_PERMISSION_DENIED:
                swiperError = SwiperError.BT_NOT_SUPPORTED;
                break;
        }

        // The SDK's message is passed on unchanged alongside the mapped code.
        notifyError(swiperError, message);
    }


    @Override
    public void onSessionInitialized() {

    }

    @Override
    public void onSessionError(BBDeviceController.SessionError sessionError, String s) {


    }

    @Override
    public void onUsbConnected() {

    }

    @Override
    public void onUsbDisconnected() {

    }

    @Override
    public void onSerialConnected() {

    }

    @Override
    public void onSerialDisconnected() {

    }

    // SwiperDriver implementation

    @Override
    public void startCapture(@NonNull SwiperCaptureMode captureMode) {
        // Stored even when capture is refused, because checkCard reads the mode from this field.
        this.captureMode = captureMode;
        SdkLogger.logDebug(TAG, "[startReaders]");
        SwiperError error = null;
        // The only condition that blocks capture; the error is posted and no card check starts.
        if (!audioPlugged) // No device connected
        {
            error = SwiperError.NOT_CONNECTED;
        }
        if (error != null) {
            SdkLogger.logDebug(TAG, "[startReaders]::[" + error + "]");
            notifyError(error, null);

        } else {
            checkCard();
        }
    }

    @Override
    public void stopCapture() {
        // Releases the device entirely: audio stops, the controller is released and set to null,
        // and the callback is cleared. Later startCapture calls issue no card check, and a second
        // stopCapture finds the controller null and does nothing.
        SdkLogger.logDebug(TAG, "[releaseSwiper]");

        if (bbDeviceController != null) {

            stopSwiper();
            bbDeviceController.releaseBBDeviceController();
            bbDeviceController = null;
            callback = null;
        }
    }

    // BBPOS Driver specific helpers

    /**
     * Gets card details from Swipe
     */

    private void processSwipe(Hashtable<String, String> data) {
        // Parsing of the decode table is left to SwiperCardParser; the parsed data is posted to
        // the callback on the main thread.
        notifyCardData(SwiperCardParser.parseCardData(data));
    }

    /*
    Starts polling the card reader with the current capture mode
     */

    private void checkCard() {
        SdkLogger.logDebug(TAG, "[checkCard]");
        Hashtable<String, Object> checkCardInput = new Hashtable<String, Object>();
        // Depends on startCapture having set captureMode first.
        BBDeviceController.CheckCardMode checkCardMode = SwiperCardParser.toCheckCardMode(captureMode);
        checkCardInput.put("checkCardMode", checkCardMode);
        // The timeout is passed as a string under the SDK's checkCardTimeout key.
        checkCardInput.put("checkCardTimeout", "120");
        // Skipped once stopCapture has released the controller.
        if(bbDeviceController!=null) {
            bbDeviceController.checkCard(checkCardInput);
        }
    }

    // Callback notifiers
    private void notifyCardWaiting() {
        // The callback is checked when the runnable runs, not when it is posted, so notifications
        // queued before stopCapture are dropped; the other notifiers below follow the same
        // pattern.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onReadyForCard();
                }
            }
        });
    }

    private void notifyBatteryState(final BatteryState batteryState) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onBatteryState(batteryState);
                }
            }
        });
    }

    private void notifyError(final SwiperError error, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(error, message);
                }
            }
        });

    }

    private void notifyDeviceConnected() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onConnected();
                }
            }
        });
    }

    private void notifyDeviceDisconnected() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onDisconnected();
                }
            }
        });
    }

    /**
     * Stops the audio channel that startSwiper opened; it is called only from stopCapture, before
     * the release.
     */
    private void stopSwiper() {
        SdkLogger.logDebug(TAG, "[stopSwiper]::[Stop audio]");
        if(bbDeviceController!=null) {
            bbDeviceController.stopAudio();
        }
    }


    /**
     * Opens the audio channel; it is called once, from the constructor.
     */
    private void startSwiper() {

        SdkLogger.logDebug(TAG, "[startSwiper]::[Start audio]");
        if(bbDeviceController!=null) {
            bbDeviceController.startAudio();
        }
    }


    private void notifyCardData(final CardData cardData) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCardRead(cardData);
                }
            }
        });
    }

    private void configureAudioAutoConfig() {
        // Looks up a per-model key by the device's model name; with no key, no auto-config is set,
        // but the flag is enabled either way.
        String modelName = android.os.Build.MODEL;
        String modelKey = PixelKeyStore.getKey(modelName);
        SdkLogger.logDebug(TAG, "[Model]::" + android.os.Build.MODEL);
        if (!TextUtils.isEmpty(modelKey)) {
            SdkLogger.logDebug(TAG, "[Audio Auto Config used for this device]::[" + modelName + "]");
            // Safe to dereference here only because the caller checked the controller for null.
            bbDeviceController.setAudioAutoConfig(modelKey);
        }
        PixelKeyStore.setEnabled(true);
    }

    private void notifyAudioPlugged(final boolean connected) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    if (connected) {
                        listener.onAudioPlugged();
                    } else {
                        listener.onAudioUnplugged();
                    }
                }
            }
        });
    }

    private void notifyDeviceHere(final boolean plugged) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDevicePresence(plugged);
                }
            }
        });
    }

    /**
     * Package-level receiver for raw audio-plug and presence events, separate from
     * SwiperDriverCallback.
     */
    interface Listener {
        void onDevicePresence(boolean plugged);

        void onAudioPlugged();

        void onAudioUnplugged();
    }
}
