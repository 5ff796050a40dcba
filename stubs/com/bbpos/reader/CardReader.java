/*
 * Stand-in for the card reader itself, the device at the end of the drivers (AudioChannel over
 * the headset jack, BluetoothDriver over Bluetooth, serial and USB; what they share is in
 * ReaderDriver). It is not a rebuilt reader: it
 * holds what a reader knows in memory and works out its answers from that and from what it is
 * sent. The drivers deliver the answers, each through its own adapter on the main looper.
 *
 * State: its identity (SERIAL_NUMBER, FIRMWARE_VERSION, the KSN_PREFIX of its key serial number
 * and the counter after it, the audio levels it reads), whether it is on the phone's headset jack (told by AudioChannel,
 * which watches the headset broadcast), the driver it is linked to, the card check it is waiting
 * in, and the last card presented to it.
 *
 * What a person or the reader's hardware does comes in through the static methods marked below,
 * and only through them:
 * - swipe(track1, track2): a card swiped through the reader, given as the plain ASCII ISO tracks
 *     track 1  %B<PAN>^<NAME>^<YYMM><service code><discretionary>?
 *     track 2  ;<PAN>=<YYMM><service code><discretionary>?
 *   (either may be null, as a head that misses a track gives it). While a card check that takes
 *   swipes is waiting, the linked driver answers MSR with decode data derived from the tracks:
 *   maskedPAN, expiryDate (YYMM), cardholderName (track 1), encTrack1 and encTrack2, ksn and
 *   serialNumber. encTrack1/encTrack2 are the upper-case hex of the tracks' ASCII, unencrypted:
 *   that is the track data contract the tokenizer stand-in reads for CZ (see its top). Tracks it
 *   can't read, or two tracks that disagree, answer BAD_SWIPE. Each read moves the KSN counter on.
 * - batteryLow(status): the reader's battery falls low; the linked driver reports it, and the
 *   reader's device info tells it from then on.
 * - keypad(keys): a person presses keys on the reader's keypad; whatever the reader is asking
 *   for at that moment (askKeypad) takes them, and keys pressed while it asks for nothing are lost.
 * - insert(card), tap(card): a person inserts a ChipCard into the chip slot, or holds it on the
 *   contactless field, where it stays until remove(). A card check waiting for that way answers
 *   INSERTED_CARD (NOT_ICC for a card without a chip) or TAP_CARD_DETECTED, with the card's
 *   maskedPAN, expiryDate, cardholderName and serialNumber; a chip transaction or NFC detection
 *   waiting for a card takes it (see CardSlot).
 */
package com.bbpos.reader;

import com.bbpos.bbdevice.BBDeviceController;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CardReader {

    /** The reader's own fixed values. */
    public static final String SERIAL_NUMBER = "SR0000000001";
    public static final String FIRMWARE_VERSION = "1.00.00";
    public static final String KSN_PREFIX = "FFFF9876543210";
    /** The output levels (shares of the phone's full level) at which it reads audio frames. */
    public static final double AUDIO_LEVEL_MIN = 0.4;
    public static final double AUDIO_LEVEL_MAX = 0.8;

    private static final Pattern TRACK1 = Pattern.compile("%B(\\d{12,19})\\^([^^]{2,26})\\^(\\d{4})\\d{3}[^?]*\\?");
    private static final Pattern TRACK2 = Pattern.compile(";(\\d{12,19})=(\\d{4})\\d{3}[^?]*\\?");

    /**
     * What a driver linked to the reader delivers the reader's unasked answers through (each
     * driver posts them to its own adapter).
     */
    public interface Link {
        void onCardResult(BBDeviceController.CheckCardResult result, Hashtable<String, String> decodeData);

        void onBatteryLow(BBDeviceController.BatteryStatus status);
    }

    /** What the reader does with the keys a person presses while it asks for them. */
    public interface KeypadRequest {
        void onKeys(String keys);
    }

    private static final CardReader reader = new CardReader();

    private boolean onJack;
    private Link link;
    /** The mode of the card check the reader waits in, null when it waits for no card. */
    private BBDeviceController.CheckCardMode waitingMode;
    private String track1;
    private String track2;
    private int ksnCounter;
    private KeypadRequest keypadRequest;
    /** How low the battery is, null while it is not low. */
    private BBDeviceController.BatteryStatus batteryStatus;

    private CardReader() {
    }

    /** The one reader. */
    public static CardReader get() {
        return reader;
    }

    // ---- What a person or the hardware does: the only such methods ----

    /** A person swipes a card with these tracks (plain ASCII ISO track 1 and track 2). */
    public static void swipe(String track1, String track2) {
        synchronized (reader) {
            reader.track1 = track1;
            reader.track2 = track2;
            BBDeviceController.CheckCardMode mode = reader.waitingMode;
            if (reader.link == null || mode == null || !mode.name().contains("SWIPE")) {
                return;
            }
            reader.waitingMode = null;
            Hashtable<String, String> decodeData = reader.decodeSwipe();
            reader.link.onCardResult(decodeData == null ? BBDeviceController.CheckCardResult.BAD_SWIPE
                    : BBDeviceController.CheckCardResult.MSR, decodeData);
        }
    }

    /** A person inserts this card into the chip slot. */
    public static void insert(ChipCard card) {
        synchronized (reader) {
            CardSlot.get().insert(card);
            if (reader.takesCard("INSERT")) {
                reader.link.onCardResult(card.hasChip() ? BBDeviceController.CheckCardResult.INSERTED_CARD
                        : BBDeviceController.CheckCardResult.NOT_ICC, card.getDecodeData());
            }
        }
    }

    /** A person holds this card on the contactless field. */
    public static void tap(ChipCard card) {
        synchronized (reader) {
            CardSlot.get().tap(card);
            if (reader.takesCard("TAP")) {
                reader.link.onCardResult(BBDeviceController.CheckCardResult.TAP_CARD_DETECTED, card.getDecodeData());
            }
        }
    }

    /** A person takes the card out of the slot, or off the field. */
    public static void remove() {
        synchronized (reader) {
            CardSlot.get().remove();
        }
    }

    /** The reader's battery falls low. */
    public static void batteryLow(BBDeviceController.BatteryStatus status) {
        synchronized (reader) {
            reader.batteryStatus = status;
            if (reader.link != null) {
                reader.link.onBatteryLow(status);
            }
        }
    }

    /** A person presses these keys on the reader's keypad. */
    public static void keypad(String keys) {
        KeypadRequest request;
        synchronized (reader) {
            request = reader.keypadRequest;
            reader.keypadRequest = null;
        }
        if (request != null) {
            request.onKeys(keys);
        }
    }

    // ---- Used by the drivers ----

    /** The reader asks the person for keys (null: it stops asking); the next keypad call goes there. */
    public synchronized void askKeypad(KeypadRequest request) {
        keypadRequest = request;
    }

    /** Whether the reader, on the jack, reads the frames the phone sends at this output level. */
    public synchronized boolean readsAudioAt(double level) {
        return onJack && level >= AUDIO_LEVEL_MIN && level <= AUDIO_LEVEL_MAX;
    }

    public synchronized boolean isOnJack() {
        return onJack;
    }

    public synchronized void setOnJack(boolean onJack) {
        this.onJack = onJack;
    }

    /** A driver starts talking to the reader; the reader answers through it from now on. */
    public synchronized void link(Link link) {
        this.link = link;
    }

    /** The driver stops talking to the reader (stopped, released or cut off): the reader idles. */
    public synchronized void unlink(Link link) {
        if (this.link == link) {
            this.link = null;
            waitingMode = null;
            keypadRequest = null;
            CardSlot.get().idle();
        }
    }

    public synchronized boolean isLinkedTo(Link link) {
        return link != null && this.link == link;
    }

    /**
     * What the reader tells of itself: its serial number, firmware version and current key serial
     * number, and its battery status while the battery is low.
     */
    public synchronized Hashtable<String, String> getDeviceInfo() {
        Hashtable<String, String> deviceInfo = new Hashtable<String, String>();
        deviceInfo.put("serialNumber", SERIAL_NUMBER);
        deviceInfo.put("firmwareVersion", FIRMWARE_VERSION);
        deviceInfo.put("ksn", KSN_PREFIX + String.format("%06X", ksnCounter));
        if (batteryStatus != null) {
            deviceInfo.put("batteryStatus", batteryStatus.name());
        }
        return deviceInfo;
    }

    /** A card check starts: the reader waits for a card presented in the given mode. */
    public synchronized void waitForCard(BBDeviceController.CheckCardMode mode) {
        waitingMode = mode;
    }

    /** The card check ends without a card (cancelled or timed out): true when one was waiting. */
    public synchronized boolean stopWaiting() {
        boolean waiting = waitingMode != null;
        waitingMode = null;
        return waiting;
    }

    /** A card presented this way ("INSERT", "TAP") ends the card check when it takes that way. */
    private boolean takesCard(String way) {
        if (link == null || waitingMode == null || !waitingMode.name().contains(way)) {
            return false;
        }
        waitingMode = null;
        return true;
    }

    /** The decode data of the last swipe, or null when its tracks can't be read. */
    private Hashtable<String, String> decodeSwipe() {
        Matcher match1 = track1 == null ? null : TRACK1.matcher(track1);
        Matcher match2 = track2 == null ? null : TRACK2.matcher(track2);
        boolean read1 = match1 != null && match1.matches();
        boolean read2 = match2 != null && match2.matches();
        if (!read1 && !read2
                || read1 && read2 && !(match1.group(1).equals(match2.group(1)) && match1.group(3).equals(match2.group(2)))) {
            return null;
        }
        String pan = read2 ? match2.group(1) : match1.group(1);
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 10; i < pan.length(); i++) {
            masked.append('X');
        }
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("maskedPAN", masked.append(pan.substring(pan.length() - 4)).toString());
        data.put("expiryDate", read2 ? match2.group(2) : match1.group(3));
        if (read1) {
            data.put("cardholderName", match1.group(2).trim());
            data.put("encTrack1", hex(track1));
        }
        if (read2) {
            data.put("encTrack2", hex(track2));
        }
        data.put("ksn", KSN_PREFIX + String.format("%06X", ++ksnCounter));
        data.put("serialNumber", SERIAL_NUMBER);
        return data;
    }

    private static String hex(String ascii) {
        StringBuilder hex = new StringBuilder();
        for (char c : ascii.toCharArray()) {
            hex.append(String.format("%02X", (int) c));
        }
        return hex.toString();
    }
}
