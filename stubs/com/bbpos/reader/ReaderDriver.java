/*
 * Part of the card reader stand-in (see CardReader): what its two drivers share, AudioChannel
 * (the headset jack) and BluetoothDriver (Bluetooth, serial, USB). Each keeps its own connection
 * and the commands only it takes; the commands below answer alike over both.
 *
 * A command checks that the driver is linked to the reader (linked(): else the driver's answer of
 * a silent reader is posted), takes state or computations from the reader's classes, and posts
 * the answer to the adapter the controller handed the driver, on the main looper (post). The
 * reader's unasked answers come in through the CardReader.Link methods below.
 * - getDeviceInfo answers the reader's device info, isDeviceHere whether the reader is linked;
 * - checkCard answers onWaitingForCard with the mode asked for, and the reader waits for a card;
 *   its checkCardTimeout (seconds, a number or its text; INPUT_INVALID otherwise) ends the wait
 *   with NO_CARD; cancelCheckCard answers whether a check was waiting. A swipe (CardReader.swipe)
 *   answers MSR or BAD_SWIPE, cards inserted or tapped (CardReader.insert, tap) as CardReader
 *   says, a low battery (CardReader.batteryLow) onBatteryLow;
 * - the chip transaction (startEmv to sendFinalConfirmResult; the PIN asked for where the driver
 *   says), its card data and EMV reports, chip power, APDUs and NFC are the reader's (CardSlot,
 *   EmvTransaction); cancelPinEntry ends a PIN entry on the keypad (ReaderKeys), else the
 *   transaction's;
 * - encryptPin ("pin", "pan": "epb"), encryptDataWithSettings and the session are its keys'
 *   (ReaderKeys); bad encryption input answers false;
 * - the reader's CA public keys, terminal settings and AIDs (ReaderSettings) are listed, read and
 *   written, each command answered with its result callback.
 * getKsn, sendRawCommand and resetDevice answer nothing: no job of the controller sends them.
 */
package com.bbpos.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.AudioListener;
import com.bbpos.bbdevice.BBDeviceController;

import java.util.Hashtable;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * @param <L> the adapter the driver answers through
 */
public abstract class ReaderDriver<L extends AudioListener> implements CardReader.Link {
    protected final Context context;
    protected final L listener;
    protected final CardReader reader = CardReader.get();
    protected final ReaderSettings settings = ReaderSettings.get();
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /** Delivers the reader's answers to a command as post(...) does. */
    protected final CardSlot.Replies replies = this::reply;
    /** Where the reader asks for the PIN of a chip transaction. */
    private final BBDeviceController.PinEntrySource pinSource;
    /** Ends a card check that no card came to in time. */
    private final Runnable cardTimeout = this::cardTimedOut;

    protected ReaderDriver(Context context, L listener, BBDeviceController.PinEntrySource pinSource) {
        this.context = context;
        this.listener = listener;
        this.pinSource = pinSource;
    }

    /** The answer of a silent reader, for a command sent while the reader is not linked. */
    protected abstract Runnable silentAnswer();

    /** Delivers an answer to the controller as the driver does: later, on the main looper. */
    protected void post(Runnable answer) {
        handler.post(answer);
    }

    private void reply(Consumer<AudioListener> answer) {
        post(() -> answer.accept(listener));
    }

    /** True when the reader is linked; else the answer of a silent reader is posted. */
    protected boolean linked() {
        if (!reader.isLinkedTo(this)) {
            post(silentAnswer());
            return false;
        }
        return true;
    }

    /** Has the reader answer a command on the main looper, or posts the answer of a silent reader. */
    protected void postIfLinked(Runnable answer) {
        if (linked()) {
            post(answer);
        }
    }

    /** Hands a command to the chip transaction running or last run, with the reader linked. */
    private void transaction(Consumer<EmvTransaction> command) {
        if (linked()) {
            command.accept(CardSlot.get().transaction());
        }
    }

    private void cardTimedOut() {
        if (reader.stopWaiting()) {
            listener.onReturnCheckCardResult(BBDeviceController.CheckCardResult.NO_CARD, null);
        }
    }

    /** The reader waits for a card presented in this mode, with no timeout yet. */
    protected void waitForCard(final BBDeviceController.CheckCardMode mode) {
        handler.removeCallbacks(cardTimeout);
        reader.waitForCard(mode);
        post(() -> listener.onWaitingForCard(mode));
    }

    @Override
    public void onCardResult(final BBDeviceController.CheckCardResult result, final Hashtable<String, String> decodeData) {
        post(() -> listener.onReturnCheckCardResult(result, decodeData));
    }

    @Override
    public void onBatteryLow(final BBDeviceController.BatteryStatus status) {
        post(() -> listener.onBatteryLow(status));
    }

    public boolean isSessionInitialized() {
        return ReaderKeys.get().isSessionInitialized();
    }

    /** Takes the amount the reader asked for; the transaction type is the driver's own enum. */
    public boolean setAmount(Hashtable<String, Object> data) {
        return linked() && CardSlot.get().transaction().setAmount(Objects.toString(data.get("amount"), null),
                Objects.toString(data.get("cashbackAmount"), null), Objects.toString(data.get("currencyCode"), null),
                data.get("transactionType"));
    }

    public void cancelSetAmount() {
        transaction(EmvTransaction::cancelSetAmount);
    }

    public void resetSession() {
        ReaderKeys.get().resetSession();
    }

    public void sendRawCommand(String command) {
    }

    public void resetDevice() {
    }

    public void getKsn() {
    }

    public void getDeviceInfo() {
        if (linked()) {
            final Hashtable<String, String> deviceInfo = reader.getDeviceInfo();
            post(() -> listener.onReturnDeviceInfo(deviceInfo));
        }
    }

    public void isDeviceHere() {
        final boolean isHere = reader.isLinkedTo(this);
        post(() -> listener.onDeviceHere(isHere));
    }

    /** checkCardMode is the driver's own enum. */
    public void checkCard(Hashtable<String, Object> data) {
        if (!linked()) {
            return;
        }
        long timeout = -1;
        if (data.get("checkCardTimeout") != null) {
            try {
                timeout = Long.parseLong(data.get("checkCardTimeout").toString()) * 1000;
            } catch (NumberFormatException e) {
                post(() -> listener.onError(BBDeviceController.Error.INPUT_INVALID, ""));
                return;
            }
        }
        waitForCard(BBDeviceController.CheckCardMode.valueOf(((Enum<?>) data.get("checkCardMode")).name()));
        if (timeout >= 0) {
            handler.postDelayed(cardTimeout, timeout);
        }
    }

    public void cancelCheckCard() {
        if (linked()) {
            handler.removeCallbacks(cardTimeout);
            final boolean cancelled = reader.stopWaiting();
            post(() -> listener.onReturnCancelCheckCardResult(cancelled));
        }
    }

    public void cancelPinEntry() {
        if (linked() && !ReaderKeys.get().cancelPinEntry()) {
            CardSlot.get().transaction().cancelPinEntry();
        }
    }

    public void bypassPinEntry() {
        transaction(EmvTransaction::bypassPinEntry);
    }

    public void sendPinEntryResult(String pin) {
        transaction(t -> t.sendPinEntryResult(pin));
    }

    public void startEmv(Hashtable<String, Object> data) {
        if (linked()) {
            CardSlot.get().startEmv(data, pinSource, replies);
        }
    }

    public void selectApplication(int applicationIndex) {
        transaction(t -> t.selectApplication(applicationIndex));
    }

    public void cancelSelectApplication() {
        transaction(EmvTransaction::cancelSelectApplication);
    }

    public void sendOnlineProcessResult(String tlv) {
        transaction(t -> t.sendOnlineProcessResult(tlv));
    }

    public void sendTerminalTime(String terminalTime) {
        transaction(t -> t.sendTerminalTime(terminalTime));
    }

    public void sendFinalConfirmResult(boolean isConfirmed) {
        sendFinalConfirmResult(isConfirmed, null);
    }

    public void sendFinalConfirmResult(boolean isConfirmed, String issuerScriptResults) {
        transaction(t -> t.sendFinalConfirmResult(isConfirmed, issuerScriptResults));
    }

    public void updateAID(Hashtable<String, String> data) {
        postIfLinked(() -> settings.updateAID(data, listener));
    }

    public void updateTerminalSetting(String tlv) {
        postIfLinked(() -> settings.updateTerminalSetting(tlv, listener));
    }

    public void readAID(String aid) {
        postIfLinked(() -> settings.readAID(aid, listener));
    }

    public void readTerminalSetting(String dol) {
        postIfLinked(() -> settings.readTerminalSetting(dol, listener));
    }

    /** Answers with the card data of the last transaction; the controller takes the number from it. */
    public void getEmvCardData() {
        if (linked()) {
            final String tlv = CardSlot.get().transaction().getCardData();
            post(() -> listener.onReturnEmvCardDataResult(tlv != null, tlv == null ? "" : tlv));
        }
    }

    public void getEmvCardNumber() {
        getEmvCardData();
    }

    public void getCAPKList() {
        postIfLinked(() -> settings.getCAPKList(listener));
    }

    public void getCAPKDetail(String location) {
        postIfLinked(() -> settings.getCAPKDetail(location, listener));
    }

    public void findCAPKLocation(Hashtable<String, String> data) {
        postIfLinked(() -> settings.findCAPKLocation(data, listener));
    }

    public void updateCAPK(Hashtable<String, String> capk) {
        postIfLinked(() -> settings.updateCAPK(capk, listener));
    }

    public void getEmvReportList() {
        if (linked()) {
            final Hashtable<String, String> list = CardSlot.get().transaction().getReportList();
            post(() -> listener.onReturnEmvReportList(list));
        }
    }

    public void getEmvReport(String applicationIndex) {
        if (linked()) {
            final String tlv = CardSlot.get().transaction().getReport(applicationIndex);
            post(() -> listener.onReturnEmvReport(tlv));
        }
    }

    public void encryptPin(Hashtable<String, Object> data) {
        if (!linked()) {
            return;
        }
        final Hashtable<String, String> result = new Hashtable<String, String>();
        Object pin = data.get("pin");
        Object pan = data.get("pan");
        if (pin instanceof String && ((String) pin).matches("\\d{4,12}") && (pan == null || pan.toString().matches("\\d{13,19}"))) {
            result.put("epb", ReaderKeys.get().encryptPin((String) pin, pan == null ? null : pan.toString()));
        }
        post(() -> listener.onReturnEncryptPinResult(!result.isEmpty(), result));
    }

    public void encryptDataWithSettings(Hashtable<String, Object> data) {
        if (linked()) {
            final Hashtable<String, String> result = ReaderKeys.get().encryptData(data);
            post(() -> listener.onReturnEncryptDataResult(result != null, result == null ? new Hashtable<String, String>() : result));
        }
    }

    /** Powers the inserted chip card on. */
    public void startPowerOn() {
        if (linked()) {
            CardSlot.get().powerOn(replies);
        }
    }

    public void powerOffIcc() {
        if (linked()) {
            CardSlot.get().powerOff(replies);
        }
    }

    /** Sends this APDU (hex) to the powered chip card. */
    public void sendApdu(String apdu) {
        if (linked()) {
            CardSlot.get().apdu(apdu, replies);
        }
    }

    public void initSession(String vendorToken) {
        if (linked()) {
            if (ReaderKeys.get().initSession(vendorToken)) {
                post(() -> listener.onSessionInitialized());
            } else {
                post(() -> listener.onSessionError(BBDeviceController.SessionError.INVALID_VENDOR_TOKEN, "no vendor token"));
            }
        }
    }

    public void startNfcDetection(Hashtable<String, Object> data) {
        if (linked()) {
            CardSlot.get().startNfcDetection(replies);
        }
    }

    public void stopNfcDetection(Hashtable<String, Object> data) {
        if (linked()) {
            CardSlot.get().stopNfcDetection(replies);
        }
    }

    public void nfcDataExchange(Hashtable<String, Object> data) {
        if (linked()) {
            CardSlot.get().nfcDataExchange(data, replies);
        }
    }
}
