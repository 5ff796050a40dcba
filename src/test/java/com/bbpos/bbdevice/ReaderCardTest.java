/*
 * Drives BBDeviceController's card, chip, PIN, encryption, chip-power and contactless jobs and
 * checks the callbacks they produce. Each test calls controller methods and acts on the card with
 * CardReader's static calls (insert, remove, tap, swipe, keypad). It then asserts the ordered
 * callback strings that next() returns, and reads callback arguments through arg(). setUp starts
 * audio with the reader plugged, and tearDown removes any card and stops audio. Tests that move to
 * the serial connection therefore start audio again before they end. Timeouts are driven by
 * advancing Robolectric's main looper clock.
 */
package com.bbpos.bbdevice;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.TransactionType;
import com.bbpos.reader.CardReader;
import com.bbpos.reader.ChipCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.time.Duration;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reader controller's card jobs as an app calls them, with the reader stand-in on the
 * headset jack: card check, chip transaction, PIN and encryption, chip power, contactless.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderCardTest extends ControllerTestBase {
    /** A chip card with two applications whose PIN goes online. */
    static ChipCard card() {
        // Built with an ATR, so checks report it as a chip card. Its two applications are offered
        // in this order: selectApplication index 0 picks MASTERCARD and index 1 picks MAESTRO. Its
        // PAN 5413330089600011 feeds the masked-PAN and PIN-block checks below.
        return new ChipCard("5413330089600011", "3012", "DOE/JANE").atr("3B6800000073C84013009000")
                .app("A0000000041010", "MASTERCARD").app("A0000000043060", "MAESTRO");
    }

    @Before
    public void setUp() {
        controller.startAudio();
        plug(true);
        // Drops the onAudioDevicePlugged that plug(true) records, so each test's first next()
        // starts with its own callbacks.
        events.clear();
    }

    @After
    public void tearDown() {
        // Removing a card left inserted keeps the next test from starting with one. Audio is
        // stopped here, which is why serial tests start it again before they end.
        CardReader.remove();
        controller.stopAudio();
    }

    @Test
    public void cardCheckAnswersEachCardAndItsTimeout() {
        // For each mode the list holds only the waiting callback with that mode; no result arrives
        // for the earlier wait.
        for (CheckCardMode mode : CheckCardMode.values()) {
            controller.checkCard(table("checkCardMode", mode));
            assertEquals(asList("onWaitingForCard " + mode), next());
        }
        // The timeout is taken as a string here and as an int below. In SWIPE_OR_INSERT the tap is
        // not reported and only the swipe answers, as MSR.
        controller.checkCard(table("checkCardMode", CheckCardMode.SWIPE_OR_INSERT, "checkCardTimeout", "120"));
        CardReader.tap(card());
        CardReader.swipe("%B4111111111111111^DOE/JANE^3012101000000000000?", ";4111111111111111=30121010000000000000?");
        assertEquals(asList("onWaitingForCard SWIPE_OR_INSERT", "onReturnCheckCardResult MSR {…}"), next());
        // The mask keeps the first six and last four digits: 4111111111111111 becomes
        // 411111XXXXXX1111.
        assertEquals("411111XXXXXX1111", this.<Map<?, ?>>arg("onReturnCheckCardResult", 1).get("maskedPAN"));

        controller.checkCard(table("checkCardMode", CheckCardMode.INSERT));
        CardReader.insert(card());
        assertEquals(asList("onWaitingForCard INSERT", "onReturnCheckCardResult INSERTED_CARD {…}"), next());
        assertEquals("541333XXXXXX0011", this.<Map<?, ?>>arg("onReturnCheckCardResult", 1).get("maskedPAN"));
        CardReader.remove();
        controller.checkCard(table("checkCardMode", CheckCardMode.INSERT_OR_TAP));
        // A card built without atr() is reported NOT_ICC, even in a mode that takes insertion.
        CardReader.insert(new ChipCard("4111111111111111", "3012", "DOE/JANE"));
        CardReader.remove();
        controller.checkCard(table("checkCardMode", CheckCardMode.SWIPE_OR_TAP));
        CardReader.tap(card());
        assertEquals(asList("onWaitingForCard INSERT_OR_TAP", "onReturnCheckCardResult NOT_ICC {…}",
                "onWaitingForCard SWIPE_OR_TAP", "onReturnCheckCardResult TAP_CARD_DETECTED {…}"), next());

        // no card within the app's timeout (seconds); the wait can be cancelled once
        controller.checkCard(table("checkCardTimeout", 5));
        // Given only a timeout, the mode defaults to SWIPE_OR_INSERT. At 4999 ms of the 5 s
        // nothing has fired yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals(asList("onWaitingForCard SWIPE_OR_INSERT"), next());
        // One more millisecond reaches 5000 ms, and NO_CARD arrives with a null data map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(asList("onReturnCheckCardResult NO_CARD null"), next());
        // startSwipe opens a SWIPE wait. The first cancel ends it and answers true; the second
        // finds nothing to cancel and answers false.
        controller.startSwipe();
        controller.cancelCheckCard();
        controller.cancelCheckCard();
        assertEquals(asList("onWaitingForCard SWIPE", "onReturnCancelCheckCardResult true",
                "onReturnCancelCheckCardResult false"), next());
    }

    @Test
    public void cardCheckRefusesBadInput() {
        // The mode must be the CheckCardMode enum, so the string "INSERT" is refused, as is a
        // timeout that is not a number.
        controller.checkCard(table("checkCardMode", "INSERT"));
        controller.checkCard(table("checkCardTimeout", "two minutes"));
        assertEquals(asList("onError INPUT_INVALID ", "onError INPUT_INVALID "), next());
        // Once unplugged, both checkCard and startEmv answer onNoAudioDeviceDetected.
        plug(false);
        controller.checkCard(table());
        controller.startEmv(null);
        assertEquals(asList("onAudioDeviceUnplugged", "onNoAudioDeviceDetected", "onNoAudioDeviceDetected"), next());
    }

    @Test
    public void chipTransactionIsApprovedOnline() {
        // The card is in before startEmv, so no onWaitingForCard comes before the amount request.
        CardReader.insert(card());
        controller.startEmv(table("emvOption", BBDeviceController.EmvOption.START));
        assertEquals(asList("onRequestSetAmount"), next());
        // Returns true when accepted. The second argument is the cashback amount, empty here; a
        // non-empty one on GOODS is refused further down.
        assertTrue(controller.setAmount("12.50", "", "840", TransactionType.GOODS, null));
        assertEquals(asList("onRequestSelectApplication [MASTERCARD, MAESTRO]"), next());
        // Index 1 picks MAESTRO, whose AID A0000000043060 appears as tag 4F below.
        controller.selectApplication(1);
        // Over audio the PIN is entered on the phone (PHONE); over serial it is keyed on the
        // reader (KEYPAD).
        assertEquals(asList("onRequestPinEntry PHONE"), next());
        controller.sendPinEntryResult("1234");
        assertEquals(asList("onRequestTerminalTime"), next());
        // The 12-digit time 301231235959 gives tag 9A its first six digits, 301231.
        controller.sendTerminalTime("301231235959");
        assertEquals(asList("onRequestOnlineProcess …"), next());

        Hashtable<String, String> tlv = BBDeviceController.decodeTlv(arg("onRequestOnlineProcess", 0));
        // In the TLV map the hidden digits are filled with F, unlike the X used by checkCard and
        // getEmvCardNumber.
        assertEquals("541333FFFFFF0011", tlv.get("maskedPAN"));
        // Tag 9F02 holds the amount in minor units over 12 digits: 12.50 becomes 1250, padded to
        // 000000001250. Tag 5F2A holds currency 840 padded to four digits, 0840.
        assertEquals("000000001250", tlv.get("9F02"));
        assertEquals("0840", tlv.get("5F2A"));
        assertEquals("A0000000043060", tlv.get("4F"));
        assertEquals("4D41455354524F", tlv.get("50"));
        assertEquals("301231", tlv.get("9A"));
        // The card's expiry 3012 appears in 5F24 as 301231, with the month's last day added.
        assertEquals("301231", tlv.get("5F24"));
        // Only the shape is checked: eight bytes written as 16 hex digits.
        assertTrue(tlv.get("9F26").matches("[0-9A-F]{16}"));
        // the online PIN, encrypted: not the clear ISO format 0 block of 1234 and this PAN
        assertTrue(tlv.get("99").matches("[0-9A-F]{16}"));
        // ISO format 0 gives 041234FFFFFFFFFF XOR 0000333008960001 (the PAN's twelve digits before
        // its check digit) = 041207CFF769FFFE. The encrypted tag 99 must differ from that.
        assertNotEquals("041207CFF769FFFE", tlv.get("99"));

        // The online result is TLV: tag 8A, length 02, value 3030. The transaction reports it as
        // APPROVED, and getEmvReport returns it.
        controller.sendOnlineProcessResult("8A023030");
        assertEquals(asList("onReturnTransactionResult APPROVED"), next());

        // the card data, the card number taken from it, and the report of the application used
        controller.getEmvCardData();
        assertEquals(asList("onReturnEmvCardDataResult true …"), next());
        controller.getEmvCardNumber();
        controller.getEmvReportList();
        // Report 00 is not in the list and answers with an empty string. Report 01 is the list's
        // only entry, keyed to the AID used.
        controller.getEmvReport("00");
        controller.getEmvReport("01");
        assertEquals(asList("onReturnEmvCardNumber true 541333XXXXXX0011", "onReturnEmvReportList {…}",
                "onReturnEmvReport ", "onReturnEmvReport …"), next());
        assertEquals("4D41455354524F", BBDeviceController.decodeTlv(arg("onReturnEmvCardDataResult", 1)).get("50"));
        assertEquals("{01=A0000000043060}", arg("onReturnEmvReportList", 0).toString());
        assertEquals("3030", BBDeviceController.decodeTlv(arg("onReturnEmvReport", 0)).get("8A"));
    }

    @Test
    public void amountIsRefusedAsTheControllerSays() {
        CardReader.insert(card());
        // startEmv(null) with a card in asks for the amount; next() discards that request.
        controller.startEmv(null);
        next();
        // Three decimals give INPUT_INVALID_FORMAT. Currency 001, a null type and a zero refund
        // each give INPUT_INVALID. A cashback on GOODS gives CASHBACK_NOT_SUPPORTED. Each call
        // returns false.
        assertFalse(controller.setAmount("12.505", "0", "840", TransactionType.GOODS, null));
        assertFalse(controller.setAmount("12.50", "0", "001", TransactionType.GOODS, null));
        assertFalse(controller.setAmount("12.50", "0", "840", null, null));
        assertFalse(controller.setAmount("0", "0", "840", TransactionType.REFUND, null));
        assertFalse(controller.setAmount("12.50", "1.00", "840", TransactionType.GOODS, null));
        idle();
        // In a table the type must be the enum, so the string "GOODS" is refused with its own
        // message. The yen CASHBACK table is refused with an empty one.
        assertFalse(controller.setAmount(table("amount", "5", "currencyCode", "840", "transactionType", "GOODS")));
        assertFalse(controller.setAmount(table("amount", "5", "currencyCode", "392", "transactionType", TransactionType.CASHBACK)));
        assertEquals(asList("onError INPUT_INVALID_FORMAT ", "onError INPUT_INVALID ", "onError INPUT_INVALID ",
                "onError INPUT_INVALID ", "onError CASHBACK_NOT_SUPPORTED ", "onError INPUT_INVALID Invalid transactionType",
                "onError INPUT_INVALID "), next());
        // After all the refusals the amount request is still open, and cancelling it ends the
        // transaction as CANCELED.
        controller.cancelSetAmount();
        assertEquals(asList("onReturnTransactionResult CANCELED"), next());

        // the amount given to startEmv is not asked for; yen have no decimals
        controller.startEmv(table("amount", "1200", "currencyCode", "392", "transactionType", TransactionType.SERVICES));
        // With amount, currency and type in the table, onRequestSetAmount is skipped and
        // application selection comes first.
        assertEquals(asList("onRequestSelectApplication [MASTERCARD, MAESTRO]"), next());
        // With two applications the valid indexes are 0 and 1. Index 2 gives INPUT_OUT_OF_RANGE
        // and the transaction is cancelled.
        controller.selectApplication(2);
        assertEquals(asList("onError INPUT_OUT_OF_RANGE ", "onReturnTransactionResult CANCELED"), next());
    }

    @Test
    public void offlinePinDeclineFinalConfirmAndRemoval() {
        // This card checks an offline PIN of 4321 and has one application, so no selection is
        // asked for.
        CardReader.insert(new ChipCard("4761739001010010", "2512", "VISA/TEST").atr("3B6500002063CBA000")
                .app("A0000000031010", "VISA").pin("4321"));
        controller.startEmv(table("checkCardMode", CheckCardMode.INSERT));
        // All the answers from here on are collected and checked together at the end.
        controller.setAmount(table("amount", "3", "currencyCode", "978", "transactionType", TransactionType.GOODS));
        // A wrong PIN gives INCORRECT_PIN and a fresh request; two digits give WRONG_PIN_LENGTH
        // and another.
        controller.sendPinEntryResult("1234");
        controller.sendPinEntryResult("12");
        idle();
        // cancelPinEntry is refused over audio and leaves the PIN request open, so 4321 is still
        // taken.
        controller.cancelPinEntry();
        idle();
        controller.sendPinEntryResult("4321");
        // Four digits are refused as INPUT_INVALID_FORMAT; the full 12-digit time lets the
        // transaction go on.
        controller.sendTerminalTime("2512");
        controller.sendTerminalTime("251130120000");
        assertEquals(asList("onRequestSetAmount", "onRequestPinEntry PHONE", "onReturnPinEntryResult INCORRECT_PIN null",
                "onRequestPinEntry PHONE", "onReturnPinEntryResult WRONG_PIN_LENGTH null", "onRequestPinEntry PHONE",
                "onError CMD_NOT_AVAILABLE cancelPinEntry is not available in audio channel", "onRequestTerminalTime",
                "onError INPUT_INVALID_FORMAT ", "onRequestOnlineProcess …"), next());
        Hashtable<String, String> tlv = BBDeviceController.decodeTlv(arg("onRequestOnlineProcess", 0));
        // With the PIN checked by the card, tag 99 carries no online PIN block. Tag 5A fills the
        // middle six digits with F.
        assertEquals("476173FFFFFF0010", tlv.get("5A"));
        assertNull(tlv.get("99"));
        // Same tag and length as the approval, but value 3035, which is reported as DECLINED.
        controller.sendOnlineProcessResult("8A023035");
        assertEquals(asList("onReturnTransactionResult DECLINED"), next());

        // an approval with an issuer script asks for the final confirmation; bypassed PIN
        controller.startEmv(table("amount", "3", "currencyCode", "978", "transactionType", TransactionType.GOODS));
        // The card is still inserted, so the transaction goes straight to the PIN request, and
        // bypassing it moves on to the terminal time.
        controller.bypassPinEntry();
        controller.sendTerminalTime("251130120000");
        // A tag 71 template of six bytes follows the 8A response. With it, the approval waits for
        // onRequestFinalConfirm before APPROVED.
        controller.sendOnlineProcessResult("8A0230307106860400000000");
        controller.sendFinalConfirmResult(true);
        assertEquals(asList("onRequestPinEntry PHONE", "onRequestTerminalTime", "onRequestOnlineProcess …",
                "onRequestFinalConfirm", "onReturnTransactionResult APPROVED"), next());

        // no card yet: the reader waits for one; taking it out ends the transaction
        CardReader.remove();
        // With no card, the reader first waits for insertion in INSERT mode. Pulling the card
        // during the amount request ends the transaction as ICC_CARD_REMOVED.
        controller.startEmv(null);
        CardReader.insert(card());
        CardReader.remove();
        assertEquals(asList("onWaitingForCard INSERT", "onRequestSetAmount", "onReturnTransactionResult ICC_CARD_REMOVED"), next());
    }

    @Test
    public void pinAndDataAreEncryptedAndSessionsKept() throws Exception {
        // Builds the format 0 block from the PIN and PAN and encrypts it under the reader's key.
        controller.encryptPin(table("pin", "1234", "pan", "5413330089600011"));
        // the same PIN block encrypted as data, under the same key of the reader's own
        controller.encryptDataWithSettings(table("data", "041207CFF769FFFE",
                "encryptionMethod", BBDeviceController.EncryptionMethod.TDES_ECB));
        assertEquals(asList("onReturnEncryptPinResult true {…}", "onReturnEncryptDataResult true {…}"), next());
        String epb = this.<Map<String, String>>arg("onReturnEncryptPinResult", 1).get("epb");
        // Equal outputs show that the PIN block is TDES ECB encrypted under the same key as the
        // data.
        assertEquals(epb, this.<Map<String, String>>arg("onReturnEncryptDataResult", 1).get("encData"));

        // a working key the app knows, given encrypted under the reader's key: the reader
        // decrypts it and encrypts with it
        String workingKey = "0123456789ABCDEFFEDCBA9876543210";
        // With default settings, the 16-byte working key is encrypted under the reader's key. Its
        // encData is passed back below as encWorkingKey.
        controller.encryptDataWithSettings(table("data", workingKey));
        next();
        // 48656C6C6F is the hex of Hello, which is checked after decryption.
        controller.encryptDataWithSettings(table("data", "48656C6C6F",
                "encryptionMethod", BBDeviceController.EncryptionMethod.AES_CBC,
                "encryptionPaddingMethod", BBDeviceController.EncryptionPaddingMethod.PKCS7,
                "encryptionKeySource", BBDeviceController.EncryptionKeySource.BY_SERVER_16_BYTES_WORKING_KEY,
                "encWorkingKey", this.<Map<String, String>>arg("onReturnEncryptDataResult", 1).get("encData")));
        assertEquals(asList("onReturnEncryptDataResult true {…}"), next());
        // Java's PKCS5Padding name covers PKCS7 padding on 16-byte AES blocks. The all-zero IV
        // must match the one the reader used, or Hello would not come back.
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CurrencyUtils.hexToBytes(workingKey), "AES"),
                new javax.crypto.spec.IvParameterSpec(new byte[16]));
        assertEquals("Hello", new String(aes.doFinal(CurrencyUtils.hexToBytes(
                this.<Map<String, String>>arg("onReturnEncryptDataResult", 1).get("encData"))), "US-ASCII"));

        // A two-digit PIN, and three hex digits that are not whole bytes, fail with false and an
        // empty map. An unknown keyUsage raises an INPUT_INVALID error instead.
        controller.encryptPin(table("pin", "12"));
        controller.encryptDataWithSettings(table("data", "ABC"));
        idle();
        controller.encryptDataWithSettings(table("data", "00", "keyUsage", "TPK"));
        assertEquals(asList("onReturnEncryptPinResult false {}", "onReturnEncryptDataResult false {}", "onError INPUT_INVALID "), next());

        // initSession reports onSessionInitialized and sets the flag. resetSession clears it
        // without a callback. An empty vendor token gives onSessionError.
        controller.initSession("vendor");
        assertTrue(controller.isSessionInitialized());
        controller.resetSession();
        assertFalse(controller.isSessionInitialized());
        controller.initSession("");
        assertEquals(asList("onSessionInitialized", "onSessionError INVALID_VENDOR_TOKEN no vendor token"), next());
    }

    @Test
    public void chipCardIsPoweredAndAnswersApdus() {
        // With no card, power-on fails with an empty ATR and length 0. With a card it returns the
        // ATR and 12, the ATR's 24 hex digits counted as bytes.
        controller.powerOnIcc(null);
        CardReader.insert(card());
        controller.powerOnIcc(null);
        // A SELECT by the first application's AID. The reply carries that application's data and
        // ends with status 9000.
        controller.sendApdu(table("apdu", "00A4040007A000000004101000"));
        assertEquals(asList("onReturnPowerOnIccResult false   0", "onReturnPowerOnIccResult true  3B6800000073C84013009000 12",
                "onReturnApduResult true {…}"), next());
        assertEquals("6F178407A0000000041010A50C500A4D4153544552434152449000", this.<Map<?, ?>>arg("onReturnApduResult", 1).get("apdu"));
        // An AID the card lacks gets only 6A82. apduLength may be given as a string.
        controller.sendApdu(table("apdu", "00A4040007A0000000999999", "apduLength", "0"));
        assertEquals(asList("onReturnApduResult true {…}"), next());
        assertEquals("6A82", this.<Map<?, ?>>arg("onReturnApduResult", 1).get("apdu"));
        // Once powered off, an APDU fails with false and an empty map. A non-numeric apduLength or
        // a missing apdu raises an input error instead.
        controller.powerOffIcc();
        controller.sendApdu(table("apdu", "00A4040007A000000004101000", "apduLength", 0));
        idle();
        controller.sendApdu(table("apdu", "00A4", "apduLength", "x"));
        controller.sendApdu(table());
        assertEquals(asList("onReturnPowerOffIccResult true", "onReturnApduResult false {}", "onError INPUT_INVALID ",
                "onError INPUT_INVALID "), next());
    }

    @Test
    public void contactlessCardIsDetectedAndRead() {
        controller.startNfcDetection(table("vasTerminalMode", BBDeviceController.VASTerminalMode.PAYMENT));
        // The tag carries a UID and two NDEF records, which are read back in order.
        CardReader.tap(card().nfc("04A224B2C13F80", "D1010C5402656E48656C6C6F", "D101045501616263"));
        assertEquals(asList("onReturnNfcDetectCardResult WAITING_FOR_CARD {}", "onReturnNfcDetectCardResult CARD_DETECTED {…}"), next());
        assertEquals("{uid=04A224B2C13F80}", arg("onReturnNfcDetectCardResult", 1).toString());
        // READ_1ST returns the first record and each READ_NEXT the one after it. A READ_NEXT past
        // the last record fails with false and an empty map.
        controller.nfcDataExchange(table("readNdefRecord", BBDeviceController.ReadNdefRecord.READ_1ST));
        next();
        assertEquals("{ndefRecord=D1010C5402656E48656C6C6F}", arg("onReturnNfcDataExchangeResult", 1).toString());
        controller.nfcDataExchange(table("readNdefRecord", BBDeviceController.ReadNdefRecord.READ_NEXT));
        next();
        assertEquals("{ndefRecord=D101045501616263}", arg("onReturnNfcDataExchangeResult", 1).toString());
        controller.nfcDataExchange(table("readNdefRecord", BBDeviceController.ReadNdefRecord.READ_NEXT));
        // Stopping while the card is still present reports WAITING_CARD_REMOVAL; the removal then
        // reports CARD_REMOVED.
        controller.stopNfcDetection(table());
        CardReader.remove();
        assertEquals(asList("onReturnNfcDataExchangeResult false {}", "onReturnNfcDetectCardResult WAITING_CARD_REMOVAL {}",
                "onReturnNfcDetectCardResult CARD_REMOVED {}"), next());

        // vasTerminalMode must be the enum, so the string "PAYMENT" is refused.
        controller.startNfcDetection(table("vasTerminalMode", "PAYMENT"));
        // Stopping when detection never started reports CARD_REMOVED at once, and a later tap is
        // not reported.
        controller.stopNfcDetection(table());
        CardReader.tap(card());
        assertEquals(asList("onError INPUT_INVALID ", "onReturnNfcDetectCardResult CARD_REMOVED {}"), next());
    }

    @Test
    public void pinEntryAndSessionKeyOverTheDeviceConnection() throws Exception {
        // the app's session key, which the reader itself encrypts under its own key
        String sessionKey = "0123456789ABCDEFFEDCBA9876543210";
        // Encrypted with default settings, the session key comes back as encData under the
        // reader's key, and becomes encSK below.
        controller.encryptDataWithSettings(table("data", sessionKey));
        next();
        Cipher tdes = Cipher.getInstance("DESede/ECB/NoPadding");
        // The 16-byte key K1K2 is extended to K1K2K1 (24 bytes) for DESede. Its KCV is the first
        // six hex digits of eight zero bytes encrypted with it.
        SecretKeySpec spec = new SecretKeySpec(CurrencyUtils.hexToBytes(sessionKey + sessionKey.substring(0, 16)), "DESede");
        tdes.init(Cipher.ENCRYPT_MODE, spec);
        // %016X keeps the leading zeros that BigInteger would drop, before the first six digits
        // are taken.
        String kcv = String.format("%016X", new BigInteger(1, tdes.doFinal(new byte[8]))).substring(0, 6);
        Hashtable<String, String> key = new Hashtable<String, String>();
        key.put("index", "1");
        key.put("encSK", this.<Map<String, String>>arg("onReturnEncryptDataResult", 1).get("encData"));
        // A wrong KCV first: that injection must fail with false and an empty map before the
        // correct one succeeds.
        key.put("kcv", "000000");

        // Session keys and startPinEntry are refused over audio, so the test moves to the serial
        // connection.
        serial();
        controller.injectSessionKey(key);
        key.put("kcv", kcv);
        controller.injectSessionKey(key);
        // the debug log tells the table's keys, not the card number
        ShadowLog.clear();
        // Logging is on only around startPinEntry, so the first line under the tag is the one
        // checked.
        BBDeviceController.setDebugLogEnabled(true);
        controller.startPinEntry(table("pan", "5413330089600011"));
        BBDeviceController.setDebugLogEnabled(false);
        assertEquals("[BBDeviceController] [startPinEntry] data keys : [pan]",
                ShadowLog.getLogsForTag("BBDeviceController").get(0).msg);
        // The PIN is keyed on the reader and comes back ENTERED, with the encrypted block in epb.
        CardReader.keypad("1234");
        assertEquals(asList("onReturnInjectSessionKeyResult false {}", "onReturnInjectSessionKeyResult true {…}",
                "onReturnPinEntryResult ENTERED {…}"), next());
        assertEquals(kcv, this.<Map<String, String>>arg("onReturnInjectSessionKeyResult", 1).get("kcv"));
        // the PIN block (ISO format 0 of 1234 and the PAN), encrypted under the session key
        tdes.init(Cipher.DECRYPT_MODE, spec);
        // BigInteger drops the block's leading zero, so 041207CFF769FFFE reads as these 15 digits.
        assertEquals("41207CFF769FFFE", new BigInteger(1, tdes.doFinal(CurrencyUtils.hexToBytes(
                this.<Map<String, String>>arg("onReturnPinEntryResult", 1).get("epb")))).toString(16).toUpperCase());

        // Without a PAN the entry still runs. Two digits give WRONG_PIN_LENGTH, nothing keyed
        // gives BYPASS, and cancelPinEntry gives CANCEL. A four-digit PAN is refused outright.
        controller.startPinEntry(table());
        CardReader.keypad("12");
        controller.startPinEntry(table());
        CardReader.keypad("");
        controller.startPinEntry(table());
        controller.cancelPinEntry();
        controller.startPinEntry(table("pan", "5413"));
        assertEquals(asList("onReturnPinEntryResult WRONG_PIN_LENGTH {}", "onReturnPinEntryResult BYPASS {}",
                "onReturnPinEntryResult CANCEL {}", "onError INPUT_INVALID "), next());
        controller.stopSerial();
        assertEquals(asList("onSerialDisconnected"), next());
        // Audio is started again so that tearDown's stopAudio finds it running.
        controller.startAudio();
    }

    @Test
    public void chipTransactionAndCardCheckOverTheDeviceConnection() {
        serial();
        CardReader.insert(card());
        // The amount in the table skips onRequestSetAmount, so application selection comes first.
        controller.startEmv(table("amount", "12.50", "currencyCode", "840", "transactionType", TransactionType.GOODS));
        // Index 0 picks MASTERCARD; the masked card number comes from the same PAN either way.
        controller.selectApplication(0);
        // the PIN is keyed on the reader
        CardReader.keypad("1234");
        controller.sendTerminalTime("301231235959");
        controller.sendOnlineProcessResult("8A023030");
        controller.getEmvCardNumber();
        assertEquals(asList("onRequestSelectApplication [MASTERCARD, MAESTRO]", "onRequestPinEntry KEYPAD",
                "onRequestTerminalTime", "onRequestOnlineProcess …", "onReturnTransactionResult APPROVED",
                "onReturnEmvCardNumber true 541333XXXXXX0011"), next());
        // Even with the PIN keyed on the reader, tag 99 carries a 16-hex-digit online PIN block.
        assertTrue(BBDeviceController.decodeTlv(arg("onRequestOnlineProcess", 0)).get("99").matches("[0-9A-F]{16}"));

        // a cancelled check's timeout no longer runs; another's ends it
        controller.checkCard(table("checkCardMode", CheckCardMode.TAP, "checkCardTimeout", "5"));
        controller.cancelCheckCard();
        // The full 5 s pass with no NO_CARD, so the cancel also dropped that timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Uses the default mode SWIPE_OR_INSERT. The int timeout 1 ends the wait after one second.
        controller.checkCard(table("checkCardTimeout", 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(asList("onWaitingForCard TAP", "onReturnCancelCheckCardResult true", "onWaitingForCard SWIPE_OR_INSERT",
                "onReturnCheckCardResult NO_CARD null"), next());
        controller.stopSerial();
        idle();
        controller.startAudio();
    }

    @Test
    public void commandsOnlyOverTheDeviceConnectionOrWithoutAudioAreRefused() {
        // Over audio, PIN entry and session-key injection are refused with messages that name the
        // command.
        controller.startPinEntry(table("pan", "5413330089600011"));
        controller.injectSessionKey(new Hashtable<String, String>());
        controller.stopAudio();
        // With no connection at all, the remaining commands are refused with an empty message.
        controller.encryptPin(table("pin", "1234"));
        controller.startNfcDetection(table());
        controller.sendPinEntryResult("1234");
        assertEquals(asList("onError CMD_NOT_AVAILABLE startPinEntry is not available in audio channel",
                "onError CMD_NOT_AVAILABLE injectSessionKey is not available in audio channel",
                "onError CMD_NOT_AVAILABLE ", "onError CMD_NOT_AVAILABLE ", "onError CMD_NOT_AVAILABLE "), next());
        controller.startAudio();
    }
}
