package com.bbpos.bbdevice;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Each public call takes one of three paths: it delegates to audioDriver when getConnectionMode()
 * reports AUDIO, delegates to deviceConnection when bluetoothConnected is set, and otherwise
 * validates input and builds raw Command frames here. Transaction state is static and shared by
 * all instances; only checkCardMode is per instance.
 */
public class BBDeviceController {

    /**
     * Transaction type.
     */
    public enum TransactionType {
        /**
         * For Goods Transactions.
         */
        GOODS,

        /**
         * For Services Transactions.
         */
        SERVICES,

        /**
         * For Cashback Transactions.
         */
        CASHBACK,

        /**
         * For Inquiry Transactions.
         */
        INQUIRY,

        /**
         * For Transfer Transactions.
         */
        TRANSFER,

        /**
         * For Payment Transactions.
         */
        PAYMENT,

        /**
         * For Refund Transactions.
         */
        REFUND,

        /**
         * For Void Transactions.
         */
        VOID,

        /**
         * For Reversal Transactions.
         */
        REVERSAL;
    }

    /**
     * Possible values for checkCard method.
     */
    public enum CheckCardMode {
        /**
         * This encompasses swipe and insert.
         */
        SWIPE_OR_INSERT,

        /**
         * This can only swipe.
         */
        SWIPE,

        /**
         * This can only insert.
         */
        INSERT,

        /**
         * This can tap.
         */
        TAP,

        /**
         * This can only swipe or tap.
         */
        SWIPE_OR_TAP,

        /**
         * This can only insert or tap.
         */
        INSERT_OR_TAP,

        /**
         * This can only swipe or insert or tap.
         */
        SWIPE_OR_INSERT_OR_TAP,

        /**
         * This can only manually enter the PAN.
         */
        MANUAL_PAN_ENTRY,

        /**
         * QR code mode.
         */
        QR_CODE
    }

    // key : currency code
    // value: exponent
    protected static final Hashtable<String, Integer> currencyExponents = new Hashtable<String, Integer>();

    protected enum ConnectionModeInternal {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB
    }

    /**
     * Indicates the currency characters to be shown on the device.
     */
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

    /**
     * This is the first payload byte of commands 0x7c, 0x7a, 0xfa, 0x70, 0x72 and 0x74.
     */
    protected static byte commandPrefix;

    private static TransportManager commandLock;
    private static AudioDeviceReceiver audioReceiver;

    protected static com.bbpos.bluetoothdriver.BluetoothDriver deviceConnection = null;
    protected static com.bbpos.audiodriver.AudioChannel audioDriver = null;
    protected static boolean bluetoothConnected = false;
    /**
     * This is compared with AUDIO only on the local path, to decide whether to check the headset
     * first.
     */
    private static ConnectionModeInternal connectionMode;
    /**
     * Written only by the local setAmount path and reset by cancelSetAmount. The defaults are "0"
     * amounts, an empty currency code and a null type.
     */
    private static boolean amountSet = false;
    private static String amount = "0";
    private static String cashbackAmount = "0";
    private static String currencyCode = "";
    private static TransactionType transactionType = null;
    private static CurrencyCharacter[] currencyCharacters = null;
    protected CheckCardMode checkCardMode = null;


    /**
     * Method to set the transaction amount, cashback amount, currency code, transaction type, and currency characters of the transaction.
     *
     * @param amount           a string representing the transaction amount.
     * @param cashbackAmount   a string representing the transaction cashback amount. Set to 0 or pass in empty string for non-cashback transaction types.
     * @param currencyCode     a string representing the ISO4217 currency code in 4-digits.
     * @param transactionType  the type of transaction.
     * @param currencyCharacters the currency characters to be displayed.
     * @return true if successful, false otherwise.
     */
    public boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
        Logger.log("[BBDeviceController] [setAmount] amount : " + amount + ", cashbackAmount : " + cashbackAmount + ", currencyCode : "
                + currencyCode + ", transactionType : " + transactionType + ", currencyCharacters : " +
                BarcodeRenderer.describeCurrencyCharacters(currencyCharacters));
        if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
            return audioDriver.setAmount(amount, cashbackAmount, currencyCode, ParameterMapper.toAudioTransactionType(transactionType));
        } else if (bluetoothConnected) {
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("amount", amount);
            data.put("cashbackAmount", cashbackAmount);
            data.put("currencyCode", currencyCode);
            com.bbpos.bluetoothdriver.BluetoothDriver.DriverTransactionType type = BarcodeRenderer.toDriverTransactionType(transactionType);
            // On this path only the transaction type is checked. Amounts and currency code go to
            // the driver unvalidated, and null currencyCharacters are left out of the table.
            if (type == null) {
                onError(Error.INPUT_INVALID, "");
                return false;
            }
            data.put("transactionType", type);
            if (currencyCharacters != null) {
                data.put("currencyCharacters", BarcodeRenderer.toDriverCurrencyCharacters(currencyCharacters));
            }
            return deviceConnection.setAmount(data);
        } else {
            // With the headset unplugged this returns true without storing anything. Callers learn
            // of it only through onNoAudioDeviceDetected.
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return true;
            }

            // A null or empty amount becomes "0". That passes the pattern, but it is then rejected
            // for the types below that require a positive amount.
            if (amount == null || amount.equals("")) {
                amount = "0";
            }
            if (cashbackAmount == null || cashbackAmount.equals("")) {
                cashbackAmount = "0";
            }
            // Commas become dots before matching, so "12,50" is checked and stored as "12.50".
            // This means a comma can never act as a thousands separator.
            amount = amount.replaceAll(",", ".");
            cashbackAmount = cashbackAmount.replaceAll(",", ".");

            // Left-pads the code to four characters so it matches the table keys, e.g. "840"
            // becomes "0840". A code longer than four is kept as is and must still encode to
            // exactly two bytes. A null code fails here before any check.
            while (currencyCode.length() < 4) {
                currencyCode = "0" + currencyCode;
            }
            try {
                // A code that does not encode to two bytes is rejected, and so is one that throws
                // while encoding.
                if (CurrencyUtils.toCurrencyBytes(currencyCode).length != 2) {
                    onError(Error.INPUT_INVALID, "");
                    return false;
                }
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return false;
            }

            if (transactionType == null) {
                onError(Error.INPUT_INVALID, "");
                return false;
            }

            if (currencyExponents.containsKey(currencyCode)) {
                int exponent = currencyExponents.get(currencyCode);

                // The local path accepts null currencyCharacters or one to three entries. This
                // length is checked only once the currency code is found in currencyExponents.
                if (currencyCharacters != null &&
                        (currencyCharacters.length < 1 || currencyCharacters.length > 3)) {
                    onError(Error.INPUT_INVALID, "");
                    return false;
                }

                // at most 12 digits in total, of which up to "exponent" are decimals
                String regex = "";
                if (exponent > 0) {
                    // With exponent 2 this is \d{1,10}(\.\d{1,2})?, so "1234567890.12" and "5"
                    // pass but "5." and "1.234" fail. Exponent 0 allows only whole numbers of up
                    // to 12 digits. Cashback must fit the same pattern.
                    regex = "\\d{1," + (12 - exponent) + "}(\\.\\d{1," + exponent + "})?";
                } else {
                    regex = "\\d{1,12}";
                }

                if (!Pattern.matches(regex, amount)) {
                    onError(Error.INPUT_INVALID_FORMAT, "");
                    return false;
                }
                // The pattern has already matched, so parseDouble cannot throw here.
                double d = Double.parseDouble(amount);

                if (!Pattern.matches(regex, cashbackAmount)) {
                    onError(Error.INPUT_INVALID_FORMAT, "");
                    return false;
                }
                double cb = Double.parseDouble(cashbackAmount);

                // These types need a positive amount and allow no cashback. CASHBACK needs
                // positive cashback but accepts a zero amount. INQUIRY, VOID and REVERSAL have no
                // amount rule.
                if (transactionType == TransactionType.GOODS
                        || transactionType == TransactionType.SERVICES
                        || transactionType == TransactionType.TRANSFER
                        || transactionType == TransactionType.PAYMENT
                        || transactionType == TransactionType.REFUND) {
                    if (d <= 0) {
                        onError(Error.INPUT_INVALID, "");
                        return false;
                    }
                    if (cb > 0) {
                        onError(Error.CASHBACK_NOT_SUPPORTED, "");
                        return false;
                    }

                } else if (transactionType == TransactionType.CASHBACK) {
                    if (cb <= 0) {
                        onError(Error.INPUT_INVALID, "");
                        return false;
                    }
                }

                // A value that parses to zero is stored as "0", so "0.00" becomes "0". Any other
                // value keeps the caller's text, e.g. "12.5" stays "12.5".
                BBDeviceController.amount = (d == 0F ? "0" : amount);
                BBDeviceController.cashbackAmount = (cb == 0F ? "0" : cashbackAmount);
                BBDeviceController.currencyCode = currencyCode;
                BBDeviceController.transactionType = transactionType;
                BBDeviceController.currencyCharacters = currencyCharacters;

                // If amountSet is already true, the stored values go straight to sendTransaction.
                // Otherwise command 0x7c is sent first, with only the prefix byte as payload.
                if (amountSet) {
                    sendTransaction();
                } else {
                    // A failed send is reported only through onError DEVICE_BUSY. The method still
                    // returns true, because it reaches the final return.
                    commandLock.acquire();
                    if (sendCommand((CommandBase) new Command((byte) 0x7c, new byte[]{commandPrefix}))) {

                    } else {
                        onError(Error.DEVICE_BUSY, "");
                    }
                }
            } else {
                // The padded currency code is not a key of currencyExponents, so no exponent is
                // known.
                onError(Error.INPUT_INVALID, "");
                return false;
            }
        }

        return true;
    }

    /**
     * Method to cancel setting the transaction amount.
     */
    public void cancelSetAmount() {
        Logger.log("[BBDeviceController] [cancelSetAmount]");

        if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
            audioDriver.cancelSetAmount();
        } else if (bluetoothConnected) {
            deviceConnection.cancelSetAmount();
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            // This resets the stored transaction so the next setAmount sends 0x7c again.
            // currencyCharacters is kept.
            amountSet = false;
            BBDeviceController.amount = BBDeviceController.cashbackAmount = "0";
            currencyCode = "";
            transactionType = null;

            if (sendCommand((CommandBase) new Command((byte) 0x04, new byte[]{(byte) 0xf4}))) {

            } else {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Method to start check card process, including swipe, insert, or tap.
     *
     * @param data A Hashtable containing the following data:
     *             <ul>
     *             <li> checkCardMode : checkCardMode
     *             <li> checkCardTimeout : checkCardTimeout
     *             <li> orderID : orderID
     *             <li> randomNumber : randomNumber
     *             <li> encPinKey : encPinKey
     *             <li> encDataKey : encDataKey
     *             <li> encMacKey : encMacKey
     *             <li> amount : amount
     *             <li> data : data
     *             <li> qrCodeData : data for QR code transactions
     */
    public void checkCard(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [checkCard] data : " + data);

        if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
            // On the audio path the caller's table is changed in place: its checkCardMode entry is
            // replaced by the audio enum. A missing mode is filled in as SWIPE_OR_INSERT.
            if (data == null) {
                data = new Hashtable<String, Object>();
            }
            if (data.containsKey("checkCardMode")) {
                CheckCardMode mode = null;
                try {
                    mode = (CheckCardMode)data.get("checkCardMode");
                } catch (Exception e ) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                com.bbpos.audiodriver.AudioDeviceController.AudioCheckCardMode audioCheckCardMode =
                        ParameterMapper.toAudioCheckCardMode(mode);
                if (audioCheckCardMode == null) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                data.put("checkCardMode", audioCheckCardMode);
            } else {
                data.put("checkCardMode", com.bbpos.audiodriver.AudioDeviceController.AudioCheckCardMode.SWIPE_OR_INSERT);
            }
            audioDriver.checkCard(data);
        } else if (bluetoothConnected) {
            // Only the listed keys are copied for the Bluetooth driver, and any other entries are
            // dropped. The mode defaults to SWIPE_OR_INSERT.
            Hashtable<String, Object> bluetoothData = new Hashtable<String, Object>();
            if (data.containsKey("checkCardMode")) {
                CheckCardMode mode = null;
                try {
                    mode = (CheckCardMode)data.get("checkCardMode");
                } catch (Exception e ) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                com.bbpos.bluetoothdriver.BluetoothDriver.DriverCheckCardMode driverCheckCardMode =
                        BarcodeRenderer.toDriverCheckCardMode(mode);
                if (driverCheckCardMode == null) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                bluetoothData.put("checkCardMode", driverCheckCardMode);
            } else {
                bluetoothData.put("checkCardMode", com.bbpos.bluetoothdriver.BluetoothDriver.DriverCheckCardMode.SWIPE_OR_INSERT);
            }

            if (data.containsKey("checkCardTimeout")) {
                bluetoothData.put("checkCardTimeout", data.get("checkCardTimeout"));
            }
            if (data.containsKey("orderID")) {
                bluetoothData.put("orderID", data.get("orderID"));
            }
            if (data.containsKey("randomNumber")) {
                bluetoothData.put("randomNumber", data.get("randomNumber"));
            }
            if (data.containsKey("encPinKey")) {
                bluetoothData.put("encPinKey", data.get("encPinKey"));
            }
            if (data.containsKey("encDataKey")) {
                bluetoothData.put("encDataKey", data.get("encDataKey"));
            }
            if (data.containsKey("encMacKey")) {
                bluetoothData.put("encMacKey", data.get("encMacKey"));
            }
            if (data.containsKey("amount")) {
                bluetoothData.put("amount", data.get("amount"));
            }
            if (data.containsKey("data")) {
                bluetoothData.put("data", data.get("data"));
            }
            if (data.containsKey("qrCodeData")) {
                bluetoothData.put("qrCodeData", data.get("qrCodeData"));
            }

            deviceConnection.checkCard(bluetoothData);
        } else {
            CheckCardMode checkCardMode = null;

            try {
                // A missing key yields null, and null is treated as SWIPE_OR_INSERT below. A value
                // that is not a CheckCardMode throws ClassCastException, which is reported as
                // INPUT_INVALID.
                checkCardMode = (CheckCardMode)data.get("checkCardMode");
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }

            // The mode is parsed before the headset check, so a bad mode reports INPUT_INVALID
            // even when no headset is plugged in.
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            // This is cleared before the switch so a mode from an earlier call cannot remain. TAP,
            // QR_CODE and the other modes not listed fall through and leave it null, sending just
            // the prefix as SWIPE_OR_INSERT does.
            this.checkCardMode = null;

            // The payload is the prefix byte, followed by 0x02 for SWIPE or 0x01 for INSERT.
            // SWIPE_OR_INSERT sends the prefix alone.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(commandPrefix);

            if (checkCardMode == null) {
                checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
            }
            switch (checkCardMode) {
                case SWIPE_OR_INSERT:
                    this.checkCardMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
                    break;
                case SWIPE:
                    this.checkCardMode = BBDeviceController.CheckCardMode.SWIPE;
                    baos.write(0x02);
                    break;
                case INSERT:
                    this.checkCardMode = BBDeviceController.CheckCardMode.INSERT;
                    baos.write(0x01);
                    break;
            }
            commandLock.acquire();
            if (sendCommand((CommandBase) new Command((byte) 0x7a, baos.toByteArray()))) {

            } else {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Method to start the swipe process.
     */
    public void startSwipe() {
        Logger.log("[BBDeviceController] [startSwipe]");

        if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
            audioDriver.startSwipe();
        } else if (bluetoothConnected) {
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("checkCardMode", com.bbpos.bluetoothdriver.BluetoothDriver.DriverCheckCardMode.SWIPE);
            deviceConnection.checkCard(data);
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }
            commandLock.acquire();
            if (sendCommand((CommandBase) new Command((byte) 0xfa, new byte[]{commandPrefix}))) {

            } else {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Method to cancel check card process, including swipe, insert, or tap.
     */
    public void cancelCheckCard() {
        Logger.log("[BBDeviceController] [cancelCheckCard]");

        if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
            audioDriver.cancelCheckCard();
        } else if (bluetoothConnected) {
            deviceConnection.cancelCheckCard();
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            commandLock.acquire();
            if (sendCommand((CommandBase) new Command((byte) 0x7e, null))) {

            } else {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Method to start Pin Entry Process. Not available in audio mode.
     *
     * @param data A Hashtable containing the following data:
     *             <ul>
     *             <li> randomNumber : randomNumber
     *             <li> pinEntryTimeout : pinEntryTimeout
     *             <li> pan : pan
     */
    public void startPinEntry(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [startPinEntry] data : " + data);

        if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "startPinEntry is not available in audio channel");
        } else if (bluetoothConnected) {
            Hashtable<String, Object> bluetoothData = new Hashtable<String, Object>();

            if (data.containsKey("randomNumber")) {
                bluetoothData.put("randomNumber", data.get("randomNumber"));
            }
            if (data.containsKey("pinEntryTimeout")) {
                bluetoothData.put("pinEntryTimeout", data.get("pinEntryTimeout"));
            }
            if (data.containsKey("pan")) {
                bluetoothData.put("pan", data.get("pan"));
            }

            deviceConnection.startPinEntry(bluetoothData);
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }
            // The lock is taken here, before the PAN is encoded, so the INPUT_INVALID returns
            // below leave after this acquire without sending anything. Locally only pan is used;
            // randomNumber and pinEntryTimeout are ignored.
            commandLock.acquire();

            boolean result;
            if (data.containsKey("pan")) {
                String pan = "";
                try {
                    Object panObject = data.get("pan");
                    if (panObject != null) {
                        String pan2 = BarcodeRenderer.encodeField(panObject, "DF03");
                        if (pan2 != null) {
                            pan += pan2;
                        } else {
                            onError(Error.INPUT_INVALID, "");
                            return;
                        }
                    }
                } catch (Exception e) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }

                // The PAN is encoded as a hex TLV under tag DF03. The frame is the prefix byte
                // followed by those bytes, e.g. a 5-byte TLV gives a 6-byte payload.
                byte[] tlv = BarcodeRenderer.hexToBytes(pan);
                byte[] byteArray = new byte[1 + tlv.length];
                System.arraycopy(tlv, 0, byteArray, 1, tlv.length);
                byteArray[0] = commandPrefix;
                result = sendCommand((CommandBase) new Command((byte) 0x70, byteArray));
            } else {
                result = sendCommand((CommandBase) new Command((byte) 0x70, new byte[]{commandPrefix}));
            }
            if (!result) {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Method to cancel Pin Entry Process.
     */
    public void cancelPinEntry() {
        Logger.log("[BBDeviceController] [cancelPinEntry]");

        if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "cancelPinEntry is not available in audio channel");
        } else if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
            audioDriver.cancelPinEntry();
        } else if (bluetoothConnected) {
            deviceConnection.cancelPinEntry();
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }
            commandLock.acquire();
            // Cancel and bypass send the same command 0x0a and differ only in the sub-byte, 0xfe
            // here and 0xff for bypass.
            if (sendCommand((CommandBase) new Command((byte) 0x0a, new byte[]{(byte) 0xfe}))) {

            } else {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Method to bypass Pin Entry Process.
     */
    public void bypassPinEntry() {
        Logger.log("[BBDeviceController] [bypassPinEntry]");

        if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
            audioDriver.bypassPinEntry();
        } else if (bluetoothConnected) {
            deviceConnection.bypassPinEntry();
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }
            commandLock.acquire();
            if (sendCommand((CommandBase) new Command((byte) 0x0a, new byte[]{(byte) 0xff}))) {

            } else {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Method to send the entered PIN.
     *
     * @param pinEntry the PIN entered.
     */
    public void sendPinEntryResult(String pinEntry) {
        Logger.log("[BBDeviceController] [sendPinEntryResult]");

        if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
            audioDriver.sendPinEntryResult(pinEntry);
        } else if (bluetoothConnected) {
            deviceConnection.sendPinEntryResult(pinEntry);
        } else {
            // PIN results can be sent only through the audio or Bluetooth driver. This differs
            // from startPinEntry, which refuses audio but runs locally.
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    /**
     * Method to start get phone number.
     */
    public void startGetPhoneNumber() {
        Logger.log("[BBDeviceController] [startGetPhoneNumber]");

        if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "startGetPhoneNumber is not available in audio channel");
        } else if (bluetoothConnected) {
            deviceConnection.startGetPhoneNumber();
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }
            commandLock.acquire();
            // On the local path, command 0x72 starts phone number entry and 0x74 cancels it. Both
            // carry only the prefix byte, and both are refused on the audio channel.
            if (sendCommand((CommandBase) new Command((byte) 0x72, new byte[]{commandPrefix}))) {

            } else {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Method to stop get phone number.
     */
    public void cancelGetPhoneNumber() {
        Logger.log("[BBDeviceController] [cancelGetPhoneNumber]");

        if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "cancelGetPhoneNumber is not available in audio channel");
        } else if (bluetoothConnected) {
            deviceConnection.cancelGetPhoneNumber();
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }
            commandLock.acquire();
            if (sendCommand((CommandBase) new Command((byte) 0x74, new byte[]{commandPrefix}))) {

            } else {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

}
