package com.bbpos.bbdevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import java.util.Hashtable;

/**
 * Entry point for the card reader. Connection state, drivers and the listener are static, so every
 * instance shares them. Events from the drivers come in through the protected callback methods
 * below and reach the listener on the main thread.
 */
public class BBDeviceController {

    // [START] Enums

    public enum AudioAutoConfigError {
        PHONE_NOT_SUPPORTED,
        INTERRUPTED
    }

    protected enum ConnectionState {
        IDLE,
        CONNECTING,
        DISCONNECTING,
        CONNECTED
    }

    protected enum ConnectionModeInternal {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB
    }

    public enum CurrencyCharacter {
        A,
        B,
        C,
        D,
        E,
        F,
        G,
        H,
        I,
        J,
        K,
        L,
        M,
        N,
        O,
        P,
        Q,
        R,
        S,
        T,
        U,
        V,
        W,
        X,
        Y,
        Z,
        RUPEE,
        YEN,
        POUND,
        EURO,
        WON,
        DIRHAM,
        RIYAL,
        RIYAL_2,
        DOLLAR,
        SPACE,
        SLASH_AND_DOT,
        DOT,
        YUAN,
        NEW_SHEKEL
    }

    public enum NfcDetectCardResult {
        WAITING_FOR_CARD,
        CARD_DETECTED,
        WAITING_CARD_REMOVAL,
        CARD_REMOVED,
        TIMEOUT,
        CARD_NOT_SUPPORTED,
        MULTIPLE_CARD_DETECTED
    }

    public enum PinEntrySource {
        PHONE,
        KEYPAD
    }

    public enum SessionError {
        FIRMWARE_NOT_SUPPORTED,
        INVALID_SESSION,
        INVALID_VENDOR_TOKEN,
        SESSION_NOT_INITIALIZED
    }

    public enum TransactionType {
        GOODS,
        SERVICES,
        CASHBACK,
        INQUIRY,
        TRANSFER,
        PAYMENT,
        REFUND,
        VOID,
        REVERSAL
    }

    public enum VASResult {
        SUCCESS,
        VAS_DATA_NOT_FOUND,
        VAS_DATA_NOT_ACTIVATED,
        USER_INTERVENTION_REQUIRED,
        INCORRECT_COMMAND_DATA,
        UNSUPPORTED_APP_VERSION,
        NON_VAS_CARD_DETECTED
    }

    // [END] Enums



    static AudioListener audioCallback = null;
    protected static BBDeviceControllerListener listener;
    protected static BBDeviceController instance;
    protected static com.bbpos.bb03z.AudioChannel audioDriver = null;
    protected static com.bbpos.bbdevice001.BluetoothDriver deviceConnection = null;
    protected static byte commandPrefix;
    protected static boolean bluetoothConnected = false;
    protected static boolean otaInProgress = false;
    private static AudioDeviceReceiver audioReceiver;
    private static ConnectionModeInternal connectionMode;
    private static boolean isResetPending = false;
    private static TransportManager commandLock;
    /**
     * Bound to the main looper, so every listener callback posted below runs on the UI thread.
     * Callbacks run in the order they were posted.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private CommandTracker commandManager = null;

    // [START] Callback functions

    protected void onAudioAutoConfigCompleted(boolean isDefaultSettings, String currentSettings) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigCompleted] isDefaultSettings : " + isDefaultSettings + ", autoConfigSettings : " + currentSettings);
        // The tracker is reset synchronously, before the listener callback is posted. A command
        // the listener starts from inside the callback therefore begins from a cleared tracker.
        commandManager.reset();
        final boolean finalIsDefaultSettings = isDefaultSettings;
        final String finalAutoConfigSettings = currentSettings;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigCompleted(finalIsDefaultSettings, finalAutoConfigSettings);
            }
        });
    }

    protected void onAudioAutoConfigError(AudioAutoConfigError error) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigError] autoConfigError : " + error);
        commandManager.reset();
        final AudioAutoConfigError finalError = error;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigError(finalError);
            }
        });
    }

    protected void onAudioAutoConfigProgressUpdate(double percentage) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigProgressUpdate] percentage : " + percentage);
        // Progress updates do not reset the tracker, because auto-configuration is still running.
        final double d = percentage;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigProgressUpdate(d);
            }
        });
    }

    /**
     * Barcode reader connect and disconnect events leave the command tracker untouched.
     */
    protected void onBarcodeReaderConnected() {
        Logger.log("[BBDeviceController] [onBarcodeReaderConnected]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBarcodeReaderConnected();
            }
        });
    }

    protected void onBarcodeReaderDisconnected() {
        Logger.log("[BBDeviceController] [onBarcodeReaderDisconnected]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBarcodeReaderDisconnected();
            }
        });
    }

    /**
     * Batch data only clears the tracker. No listener callback is posted for it.
     */
    protected void onBatchDataDetected() {
        Logger.log("[BBDeviceController] [onBatchDataDetected]");
        commandManager.reset();
    }

    protected void onDeviceReset() {
        Logger.log("[BBDeviceController] [onDeviceReset]");
        commandManager.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceReset();
            }
        });
    }

    protected void onEnterStandbyMode() {
        Logger.log("[BBDeviceController] [onEnterStandbyMode]");
        commandManager.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEnterStandbyMode();
            }
        });
    }

    protected void onError(Error error, String errorMessage) {
        // Errors from the drivers always clear the command tracker. Call dispatchError directly
        // with keepCommandManager set to keep the current command.
        dispatchError(error, errorMessage, false);
    }

    /**
     * Order here: optionally reset the tracker, forward OTA-related errors, return the connection
     * to IDLE or NONE on a start failure, and post onError last.
     */
    protected void dispatchError(Error error, String errorMessage, boolean keepCommandManager) {
        Logger.log("[BBDeviceController] [onError] errorState : " + error + ", errorMessage : " + errorMessage);
        if(!keepCommandManager) {
            commandManager.reset();
        }
        // While an OTA update runs, the listed errors are also forwarded to the OTA controller.
        // The ifs test one value, so at most one of them fires. Errors not listed only reach the
        // listener.
        if (otaInProgress) {
            final Error errorState = error;
            if (errorState == Error.COMM_ERROR) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Passing null arguments expects an OTA controller instance to exist
                            // already. Any Throwable is swallowed, so an OTA-side failure cannot
                            // crash the main thread or block the onError that follows.
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Communication error");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (errorState == Error.CRC_ERROR) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "CRC error");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (errorState == Error.DEVICE_BUSY) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device busy");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (errorState == Error.INPUT_INVALID) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Input invalid");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (errorState == Error.UNKNOWN) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Unknown");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (errorState == Error.CMD_NOT_AVAILABLE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (errorState == Error.TIMEOUT) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
        }

        // These errors mean a transport failed to start. The connection state and mode are cleared
        // before the listener is told, so code in onError sees IDLE and NONE.
        if (error == Error.USB_DEVICE_NOT_FOUND
                || error == Error.USB_DEVICE_PERMISSION_DENIED
                || error == Error.USB_NOT_SUPPORTED
                || error == Error.BLUETOOTH_PERMISSION_DENIED
                || error == Error.BTV4_NOT_SUPPORTED
                || error == Error.FAIL_TO_START_AUDIO
                || error == Error.FAIL_TO_START_BT
                || error == Error.FAIL_TO_START_SERIAL) {
            setConnectionState(ConnectionState.IDLE);
            setConnectionMode(ConnectionModeInternal.NONE);
        }

        final Error finalError = error;
        final String finalErrorMessage = errorMessage;
        // Posted after any OTA notification above, so the OTA controller hears of the error first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(finalError, finalErrorMessage);
            }
        });
    }

    /**
     * Like batch and reversal data, this only clears the tracker and notifies no one.
     */
    protected void onOnlineProcessDataDetected() {
        Logger.log("[BBDeviceController] [onOnlineProcessDataDetected]");
        commandManager.reset();
    }

    /**
     * A power-button press leaves the command tracker untouched.
     */
    protected void onPowerButtonPressed() {
        Logger.log("[BBDeviceController] [onPowerButtonPressed]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerButtonPressed();
            }
        });
    }

    protected void onPowerDown() {
        Logger.log("[BBDeviceController] [onPowerDown]");
        commandManager.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerDown();
            }
        });
    }

    /**
     * Tears down whichever transport is active. The mode is read when the task runs on the main
     * thread, not when it is posted. In NONE mode nothing happens.
     */
    protected void onRequestDisconnect() {
        Logger.log("[BBDeviceController] [onRequestDisconnect]");
        commandManager.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(getConnectionMode() == ConnectionModeInternal.BLUETOOTH_2) {
                    // Both Bluetooth modes share the same disconnect call.
                    disconnectBT();
                } else if(getConnectionMode() == ConnectionModeInternal.BLUETOOTH_4) {
                    disconnectBT();
                } else if(getConnectionMode() == ConnectionModeInternal.AUDIO) {
                    stopAudio();
                } else if(getConnectionMode() == ConnectionModeInternal.SERIAL) {
                    stopSerial();
                } else if(getConnectionMode() == ConnectionModeInternal.USB) {
                    stopUsb();
                }
            }
        });
    }

    protected void onRequestStartEmv() {
        Logger.log("[BBDeviceController] [onRequestStartEmv]");
        commandManager.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestStartEmv();
            }
        });
    }

    protected void onReturnBarcode(String hexEvent) {
        Logger.log("[BBDeviceController] [onReturnBarcode] barcode : " + hexEvent);
        commandManager.reset();
        final String finalHexEvent = hexEvent;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnBarcode(finalHexEvent);
            }
        });
    }

    protected void onReturnControlLEDResult(boolean isSuccess, String data) {
        Logger.log("[BBDeviceController] [onReturnControlLEDResult] isSuccess : " + isSuccess + ", errorMessage : " + data);
        commandManager.reset();
        final boolean finalIsSuccess = isSuccess;
        final String finalData = data;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnControlLEDResult(finalIsSuccess, finalData);
            }
        });
    }

    protected void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data) {
        Logger.log("[BBDeviceController] [onReturnNfcDataExchangeResult] isSuccess : " + isSuccess + ", " + data);
        commandManager.reset();
        final boolean finalIsSuccess = isSuccess;
        final Hashtable<String, String> finalData = data;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDataExchangeResult(finalIsSuccess, finalData);
            }
        });
    }

    protected void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [onReturnNfcDetectCardResult] nfcDetectCardResult : " + nfcDetectCardResult + ", data : " + data);
        commandManager.reset();
        final NfcDetectCardResult finalNfcDetectCardResult = nfcDetectCardResult;
        final Hashtable<String, Object> finalData = data;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDetectCardResult(finalNfcDetectCardResult, finalData);
            }
        });
    }

    public void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [onReturnVasResult] result : " + vasResult + ", data : " + data);
        commandManager.reset();
        final VASResult finalVasResult = vasResult;
        final Hashtable<String, Object> finalData = data;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnVasResult(finalVasResult, finalData);
            }
        });
    }

    protected void onReversalDataDetected() {
        Logger.log("[BBDeviceController] [onReversalDataDetected]");
        commandManager.reset();
    }

    protected void onSessionError(SessionError error, String errorMessage) {
        Logger.log("[BBDeviceController] [onSessionError] sessionError : " + error + ", errorMessage : " + errorMessage);
        commandManager.reset();

        // Same forwarding as in dispatchError, except as an else-if chain. Session errors always
        // reset the tracker; there is no keep option.
        if (otaInProgress) {
            final SessionError sessionError = error;
            if (sessionError == SessionError.SESSION_NOT_INITIALIZED) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Session not initialized");
                        } catch (Throwable t) {
                        }
                    }
                });
            } else if (sessionError == SessionError.FIRMWARE_NOT_SUPPORTED) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Fimware not supported");
                        } catch (Throwable t) {
                        }
                    }
                });
            } else if (sessionError == SessionError.INVALID_SESSION) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Invalid session");
                        } catch (Throwable t) {
                        }
                    }
                });
            } else if (sessionError == SessionError.INVALID_VENDOR_TOKEN) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Invalid Vendor Token");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
        }

        final SessionError finalError = error;
        final String finalErrorMessage = errorMessage;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionError(finalError, finalErrorMessage);
            }
        });
    }

    /**
     * Always reports PHONE as the PIN source. A keypad entry does not come through here.
     */
    protected void requestPhonePinEntry() {
        Logger.log("[BBDeviceController] [onRequestPinEntry]");
        commandManager.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPinEntry(PinEntrySource.PHONE);
            }
        });
    }

    // [END] Callback functions

    // Posts a no-op task to the main thread; the argument is ignored.
    protected void postEmptyTask(String logValue) {
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * The listener is required on every call, but the context only on the first. Later calls keep
     * the existing instance and replace only the shared listener.
     */
    public static BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        Logger.log("[BBDeviceController] [getInstance] context : " + context + ", listener : " + listener);
        if (listener == null) {
            throw new IllegalArgumentException("BBDeviceControllerListener cannot be null");
        }
        if (instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            instance = new BBDeviceController(context, listener);
        } else {
            BBDeviceController.listener = listener;
        }

        // The callback and audio driver are created lazily. After releaseBBDeviceController
        // cleared them, the next getInstance call builds them again using the context passed to
        // that call.
        if (audioCallback == null) {
            audioCallback = new AudioListener(instance);
        }
        if (audioDriver == null) {
            audioDriver = com.bbpos.bb03z.AudioChannel.create(context, audioCallback);
        }
        return instance;
    }

    /**
     * Stops the active connection, releases the audio driver and resets the mode. The singleton
     * itself is kept, so getInstance returns the same object afterwards.
     */
    public void releaseBBDeviceController() {
        Logger.log("[BBDeviceController] [releaseBBDeviceController]");
        if (deviceConnection != null) {
            stopConnection();
        }
        if (audioDriver != null) {
            if (audioDriver instanceof com.bbpos.bb03z.AudioChannel) {
                audioDriver.releaseInstance();
            } else {
                audioDriver.release();
            }
            audioDriver = null;
        }
        // Cleared together with audioDriver so that getInstance recreates both as a pair.
        audioCallback = null;
        setConnectionMode(ConnectionModeInternal.NONE);
    }

    /**
     * Routing priority: audio mode first, then an open Bluetooth link, otherwise a raw command
     * over the current transport.
     */
    public void getDeviceInfo() {
        Logger.log("[BBDeviceController] [getDeviceInfo]");
        if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
            audioDriver.getDeviceInfo();
        } else if (bluetoothConnected) {
            deviceConnection.getDeviceInfo();
        } else {
            // With audio mode and no headset plugged in, a no-device event is reported and nothing
            // is sent.
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }
            // The transport must be prepared and any pending reset flag cleared before the packet
            // goes out.
            commandLock.prepareForCommand();
            isResetPending = false;
            // The cast selects the Packet overload rather than the Command one.
            sendPacket((Packet) new Command((byte) 8, new byte[]{commandPrefix}));
        }
    }

    /**
     * Supported only over audio or Bluetooth. Any other transport reports CMD_NOT_AVAILABLE with
     * an empty message.
     */
    protected void getKsn() {
        Logger.log("[BBDeviceController] [getKsn]");
        if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
            audioDriver.getKsn();
        } else if (bluetoothConnected) {
            deviceConnection.getKsn();
        } else {
            onError(Error.CMD_NOT_AVAILABLE, "");
            return;
        }
    }

    /**
     * Changes the caller's map in place. The transactionType value is replaced with the driver's
     * own enum, and for audio currencyCharacters is removed. Do not reuse the same map for another
     * call or mode. Returns false only after reporting INPUT_INVALID.
     */
    public boolean setAmount(Hashtable<String, Object> amountData) {
        Logger.log("[BBDeviceController] [setAmount] data : " + ParameterMapper.toLogString(amountData));
        if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
            TransactionType transactionType2 = null;
            // A value of the wrong type fails the cast and is reported as INPUT_INVALID. A type
            // the audio driver cannot represent maps to null and is reported the same way.
            if (amountData.containsKey("transactionType")) {
                try {
                    transactionType2 = (TransactionType) amountData.get("transactionType");
                } catch (Exception e2) {
                    onError(Error.INPUT_INVALID, "Invalid transactionType");
                    return false;
                }
                com.bbpos.bb03z.AudioConstants.AudioTransactionType mappedType = AudioParameterMapper.toAudioTransactionType(transactionType2);
                if (mappedType == null) {
                    onError(Error.INPUT_INVALID, "Invalid transactionType");
                    return false;
                }
                amountData.put("transactionType", mappedType);
            }
            // The audio driver takes no currency characters, so they are dropped rather than
            // rejected.
            if (amountData.containsKey("currencyCharacters")) {
                amountData.remove("currencyCharacters");
            }
            return audioDriver.setAmount(amountData);
        } else if (bluetoothConnected) {
            // When the key is absent the map passes through unchanged and the driver applies its
            // own handling.
            if (amountData.containsKey("transactionType")) {
                TransactionType transactionType3 = null;
                try {
                    transactionType3 = (TransactionType) amountData.get("transactionType");
                } catch (Exception e3) {
                    onError(Error.INPUT_INVALID, "Invalid transactionType");
                    return false;
                }
                com.bbpos.bbdevice001.BluetoothDriver.DriverTransactionType mappedType2 = ParameterMapper.toBluetoothTransactionType(transactionType3);
                if (mappedType2 == null) {
                    onError(Error.INPUT_INVALID, "Invalid transactionType");
                    return false;
                }
                amountData.put("transactionType", mappedType2);
            }
            // The whole array must map. A null result from the mapper rejects the call.
            if (amountData.containsKey("currencyCharacters")) {
                CurrencyCharacter[] currencyCharacters2 = null;
                try {
                    currencyCharacters2 = (CurrencyCharacter[]) amountData.get("currencyCharacters");
                } catch (Exception e4) {
                    onError(Error.INPUT_INVALID, "Invalid currencyCharacters");
                    return false;
                }
                com.bbpos.bbdevice001.BluetoothDriver.DriverCurrencyCharacter[] mappedCharacters = ParameterMapper.toBluetoothCurrencyCharacters(currencyCharacters2);
                if (mappedCharacters == null) {
                    onError(Error.INPUT_INVALID, "Invalid currencyCharacters");
                    return false;
                }
                amountData.put("currencyCharacters", mappedCharacters);
            }
            return deviceConnection.setAmount(amountData);
        } else {
            // Returns true even though nothing was sent, and the caller is told only through the
            // no-device event.
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return true;
            }
            // A missing key makes get return null, replacing the empty-string default. Only a
            // value of the wrong type keeps the default. For example, a map with no amount key
            // passes null, while one holding an Integer passes an empty string.
            String amount = "";
            try {
                amount = (String) amountData.get("amount");
            } catch (Exception e5) {
            }
            String cents = "";
            try {
                cents = (String) amountData.get("cashbackAmount");
            } catch (Exception e6) {
            }
            String currency = "";
            try {
                currency = (String) amountData.get("currencyCode");
            } catch (Exception e7) {
            }
            TransactionType type4 = null;
            try {
                type4 = (TransactionType) amountData.get("transactionType");
            } catch (Exception e8) {
            }
            CurrencyCharacter[] characters2 = null;
            try {
                characters2 = (CurrencyCharacter[]) amountData.get("currencyCharacters");
            } catch (Exception e9) {
            }
            // Invalid values here are never reported. They reach the five-argument overload as
            // empty strings or null.
            return setAmount(amount, cents, currency, type4, characters2);
        }
    }

}
