/*
 * Part of the card reader stand-in (see CardReader): the card in the reader's chip slot and the
 * card on its contactless field (CardReader.insert, tap and remove put them there and take them
 * away), the chip's power, NFC detection, and the chip transaction running or last run.
 *
 * - powerOnIcc: the inserted card's ATR (false without a chip card); sendApdu: the powered card's
 *   answer ("apdu" hex with its status word, "apduLength" in bytes; false when no card is
 *   powered or the APDU is not hex; an expected length is not used); powerOffIcc: true.
 * - startNfcDetection: WAITING_FOR_CARD, then CARD_DETECTED ("uid") for a card on the field, or
 *   CARD_NOT_SUPPORTED for one without a UID; a card taken off the field: CARD_REMOVED.
 *   stopNfcDetection: CARD_REMOVED, or WAITING_CARD_REMOVAL while a card is still on the field
 *   and CARD_REMOVED when it is taken off. nfcDataExchange with readNdefRecord READ_1ST or
 *   READ_NEXT: the card's NDEF record ("ndefRecord"), false past the last or without a card.
 */
package com.bbpos.reader;

import com.bbpos.bbdevice.AudioListener;
import com.bbpos.bbdevice.BBDeviceController.NfcDetectCardResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntrySource;

import java.util.Hashtable;
import java.util.function.Consumer;

public final class CardSlot {

    /** How a driver delivers the reader's answers to a command: to its adapter, later, on the main looper. */
    public interface Replies {
        void send(Consumer<AudioListener> answer);
    }

    private static final CardSlot slot = new CardSlot();

    private ChipCard inserted;
    private ChipCard tapped;
    private boolean powered;
    /** The driver NFC detection answers to, null when it is off. */
    private Replies nfc;
    private boolean nfcStopping;
    private int ndefIndex = -1;
    private EmvTransaction transaction = new EmvTransaction();

    private CardSlot() {
    }

    public static CardSlot get() {
        return slot;
    }

    // ---- What a person does (through CardReader) ----

    synchronized void insert(ChipCard card) {
        inserted = card;
        transaction.cardPresented(card, "INSERT");
    }

    synchronized void tap(ChipCard card) {
        tapped = card;
        ndefIndex = -1;
        if (nfc != null && !nfcStopping) {
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            if (card.getUid() != null) {
                data.put("uid", card.getUid());
            }
            nfc.send(a -> a.onReturnNfcDetectCardResult(card.getUid() == null ? NfcDetectCardResult.CARD_NOT_SUPPORTED
                    : NfcDetectCardResult.CARD_DETECTED, data));
        }
        transaction.cardPresented(card, "TAP");
    }

    synchronized void remove() {
        if (inserted != null) {
            inserted = null;
            powered = false;
            transaction.cardRemoved();
        }
        if (tapped != null) {
            tapped = null;
            if (nfc != null) {
                nfc.send(a -> a.onReturnNfcDetectCardResult(NfcDetectCardResult.CARD_REMOVED, new Hashtable<String, Object>()));
                nfc = nfcStopping ? null : nfc;
            }
        }
    }

    /** The driver stops talking to the reader: what it started stops. */
    synchronized void idle() {
        powered = false;
        nfc = null;
        transaction.abandon();
    }

    // ---- Commands, from the driver linked to the reader ----

    /** startEmv: a new transaction replaces the last one. */
    public synchronized void startEmv(Hashtable<String, Object> data, PinEntrySource pinSource, Replies replies) {
        transaction = new EmvTransaction(data, pinSource, replies);
        transaction.begin(inserted, tapped);
    }

    /** The running transaction, or the last one. */
    public synchronized EmvTransaction transaction() {
        return transaction;
    }

    public synchronized void powerOn(Replies replies) {
        final ChipCard card = inserted;
        powered = card != null && card.hasChip();
        if (powered) {
            replies.send(a -> a.onReturnPowerOnIccResult(true, "", card.getAtr(), card.getAtr().length() / 2));
        } else {
            replies.send(a -> a.onReturnPowerOnIccResult(false, "", "", 0));
        }
    }

    public synchronized void powerOff(Replies replies) {
        powered = false;
        replies.send(a -> a.onReturnPowerOffIccResult(true));
    }

    public synchronized void apdu(String apdu, Replies replies) {
        final Hashtable<String, Object> data = new Hashtable<String, Object>();
        if (powered && apdu.length() % 2 == 0 && apdu.matches("[0-9A-Fa-f]+")) {
            String answer = inserted.answer(apdu);
            data.put("apdu", answer);
            data.put("apduLength", answer.length() / 2);
        }
        replies.send(a -> a.onReturnApduResult(!data.isEmpty(), data));
    }

    public synchronized void startNfcDetection(Replies replies) {
        nfc = replies;
        nfcStopping = false;
        replies.send(a -> a.onReturnNfcDetectCardResult(NfcDetectCardResult.WAITING_FOR_CARD, new Hashtable<String, Object>()));
        if (tapped != null) {
            tap(tapped);
        }
    }

    public synchronized void stopNfcDetection(Replies replies) {
        nfc = tapped != null ? replies : null;
        nfcStopping = true;
        final NfcDetectCardResult result = tapped != null ? NfcDetectCardResult.WAITING_CARD_REMOVAL : NfcDetectCardResult.CARD_REMOVED;
        replies.send(a -> a.onReturnNfcDetectCardResult(result, new Hashtable<String, Object>()));
    }

    public synchronized void nfcDataExchange(Hashtable<String, Object> data, Replies replies) {
        Object read = data.get("readNdefRecord");
        final Hashtable<String, String> result = new Hashtable<String, String>();
        if (tapped != null && read != null) {
            ndefIndex = read.toString().equals("READ_1ST") ? 0 : ndefIndex + 1;
            String record = tapped.getNdefRecord(ndefIndex);
            if (record != null) {
                result.put("ndefRecord", record);
            }
        }
        replies.send(a -> a.onReturnNfcDataExchangeResult(!result.isEmpty(), result));
    }
}
