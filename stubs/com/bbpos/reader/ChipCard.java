/*
 * Part of the card reader stand-in (see CardReader): a card a person presents to the reader, made
 * from the card's own data. Everything the reader answers about the card is derived from it.
 *
 * The card's data: PAN, expiry (YYMM), cardholder name, and, chained on: its ATR (a card without
 * one has no chip), its EMV applications (AID and label, in the card's order), the PIN it checks
 * offline (none: the PIN goes online), and for contactless use its UID and NDEF records.
 *
 * As a chip it answers APDUs: SELECT by AID (00 A4 04 00) gives its FCI and 9000 for one of its
 * applications, else 6A82; VERIFY with a plain PIN block (00 20 00 80, ISO format 2) gives 9000,
 * 63Cx with x tries left, or 6983 once its 3 tries are used up; GET DATA of the PIN try counter
 * (80 CA 9F 17) gives 9F17; other instructions 6D00, other classes 6E00, fewer than 4 bytes 6700.
 * It makes its application cryptograms with a key of its own, made with the card, and counts
 * them (ATC).
 */
package com.bbpos.reader;

import com.bbpos.bbdevice.TlvUtils;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ChipCard {
    private static final int PIN_TRIES = 3;

    private final String pan;
    private final String expiry;
    private final String name;
    private String atr;
    private String pin;
    private String uid;
    private final List<String> aids = new ArrayList<String>();
    private final ArrayList<String> labels = new ArrayList<String>();
    private final List<String> ndefRecords = new ArrayList<String>();
    private final byte[] cardKey = new byte[16];
    private int pinTriesLeft = PIN_TRIES;
    private int atc;

    /**
     * @param pan    the card number, digits
     * @param expiry YYMM
     * @param name   the cardholder's name as the card holds it, e.g. "DOE/JANE"
     */
    public ChipCard(String pan, String expiry, String name) {
        this.pan = pan;
        this.expiry = expiry;
        this.name = name;
        new SecureRandom().nextBytes(cardKey);
    }

    /** The card has a chip that answers reset with this ATR (hex). */
    public ChipCard atr(String atr) {
        this.atr = atr.toUpperCase();
        return this;
    }

    /** An EMV application on the chip. */
    public ChipCard app(String aid, String label) {
        aids.add(aid.toUpperCase());
        labels.add(label);
        return this;
    }

    /** The chip checks this PIN offline. */
    public ChipCard pin(String pin) {
        this.pin = pin;
        return this;
    }

    /** The card's contactless UID (hex) and its NDEF records (hex), read one by one. */
    public ChipCard nfc(String uid, String... ndefRecords) {
        this.uid = uid.toUpperCase();
        for (String record : ndefRecords) {
            this.ndefRecords.add(record.toUpperCase());
        }
        return this;
    }

    public boolean hasChip() {
        return atr != null;
    }

    public String getAtr() {
        return atr;
    }

    public String getPan() {
        return pan;
    }

    public boolean checksPinOffline() {
        return pin != null;
    }

    public ArrayList<String> getLabels() {
        return new ArrayList<String>(labels);
    }

    public String getAid(int index) {
        return aids.get(index);
    }

    public String getUid() {
        return uid;
    }

    /** @return the NDEF record at this index, or null past the last */
    public String getNdefRecord(int index) {
        return index < ndefRecords.size() ? ndefRecords.get(index) : null;
    }

    /** The card's data as a check-card result gives it, without a transaction. */
    public Hashtable<String, String> getDecodeData() {
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("maskedPAN", pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "X")
                + pan.substring(pan.length() - 4));
        data.put("expiryDate", expiry);
        data.put("cardholderName", name);
        data.put("serialNumber", CardReader.SERIAL_NUMBER);
        return data;
    }

    /** The card's EMV data for an application: masked PAN (5A), name (5F20), expiry (5F24), AID (4F), label (50). */
    public Hashtable<String, String> getEmvData(int application) {
        Hashtable<String, String> tags = new Hashtable<String, String>();
        String masked = pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "F")
                + pan.substring(pan.length() - 4);
        tags.put("5A", masked.length() % 2 == 0 ? masked : masked + "F");
        tags.put("5F20", hex(name));
        YearMonth month = YearMonth.of(2000 + Integer.parseInt(expiry.substring(0, 2)), Integer.parseInt(expiry.substring(2)));
        tags.put("5F24", expiry + month.lengthOfMonth());
        tags.put("4F", aids.get(application));
        tags.put("50", hex(labels.get(application)));
        return tags;
    }

    /**
     * The chip makes an application cryptogram over the transaction data (hex) with its own key:
     * it counts it and gives the ATC (9F36) and the cryptogram (9F26).
     */
    public synchronized Hashtable<String, String> generateAc(String transactionData) {
        atc++;
        Hashtable<String, String> tags = new Hashtable<String, String>();
        tags.put("9F36", String.format("%04X", atc));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(cardKey, "HmacSHA256"));
            tags.put("9F26", ReaderKeys.hex(mac.doFinal(ReaderKeys.bytes(tags.get("9F36") + transactionData))).substring(0, 16));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return tags;
    }

    /** The chip's answer to a command APDU (hex): response data and status word, in hex. */
    public synchronized String answer(String apdu) {
        if (apdu.length() < 8) {
            return "6700";
        }
        String header = apdu.substring(0, 8).toUpperCase();
        String body = apdu.length() >= 10 ? apdu.substring(10).toUpperCase() : "";
        int lc = apdu.length() >= 10 ? Integer.parseInt(apdu.substring(8, 10), 16) : 0;
        if (header.equals("00A40400")) {
            int index = aids.indexOf(body.substring(0, Math.min(body.length(), lc * 2)));
            if (index < 0) {
                return "6A82";
            }
            Hashtable<String, String> proprietary = new Hashtable<String, String>();
            proprietary.put("50", hex(labels.get(index)));
            Hashtable<String, String> fci = new Hashtable<String, String>();
            fci.put("84", aids.get(index));
            fci.put("A5", TlvUtils.encodeTlv(proprietary));
            return "6F" + TlvUtils.encodeLength(TlvUtils.encodeTlv(fci).length() / 2) + TlvUtils.encodeTlv(fci) + "9000";
        } else if (header.equals("00200080")) {
            return verify(body.substring(0, Math.min(body.length(), lc * 2)));
        } else if (header.equals("80CA9F17")) {
            return String.format("9F1701%02X9000", pinTriesLeft);
        } else if (!header.startsWith("00") && !header.startsWith("80")) {
            return "6E00";
        }
        return "6D00";
    }

    /** VERIFY with a plain PIN block, ISO format 2: 2, the PIN length, the PIN, F padding. */
    private String verify(String pinBlock) {
        if (pin == null) {
            return "6D00";
        }
        if (pinTriesLeft == 0) {
            return "6983";
        }
        if (pinBlock.length() == 16 && pinBlock.charAt(0) == '2') {
            int length = Character.digit(pinBlock.charAt(1), 16);
            if (2 + length <= 16 && pinBlock.substring(2, 2 + length).equals(pin)
                    && pinBlock.substring(2 + length).matches("F*")) {
                pinTriesLeft = PIN_TRIES;
                return "9000";
            }
        }
        pinTriesLeft--;
        return pinTriesLeft == 0 ? "6983" : "63C" + pinTriesLeft;
    }

    static String hex(String ascii) {
        StringBuilder hex = new StringBuilder();
        for (char c : ascii.toCharArray()) {
            hex.append(String.format("%02X", (int) c));
        }
        return hex.toString();
    }
}
