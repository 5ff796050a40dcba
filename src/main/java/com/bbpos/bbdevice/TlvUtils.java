package com.bbpos.bbdevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * BER-TLV as hex strings: a tag of one byte, or more when its low five bits are all set (the next
 * bytes follow while bit 8 is set); a length of one byte below 0x80, else 0x81 or 0x82 and one
 * or two length bytes; then the value.
 */
public final class TlvUtils {
    /** The named entry decodeTlv adds for the masked card number (EMV tag 5A, application PAN). */
    private static final String MASKED_PAN_TAG = "5A";

    private TlvUtils() {
    }

    /**
     * @return the length field in hex, for example 0x10 gives "10", 0x90 gives "8190" and 0x0190
     *         gives "820190"
     */
    public static String encodeLength(int length) {
        if (length < 0x80) {
            return hex(length, 1);
        } else if (length <= 0xff) {
            return "81" + hex(length, 1);
        }
        return "82" + hex(length, 2);
    }

    /**
     * Parses TLVs one after another, without looking inside constructed ones.
     *
     * @return tag (upper case) to value (hex); empty when the input is not whole, well-formed TLV
     */
    public static Hashtable<String, String> parseTlv(String tlv) {
        Hashtable<String, String> result = new Hashtable<String, String>();
        if (!parse(tlv, result, false)) {
            result.clear();
        }
        return result;
    }

    /**
     * Like parseTlv, and the TLVs inside a constructed tag (bit 6 of its first byte) are added
     * too. The masked card number is also given as "maskedPAN".
     *
     * @return tag to value; empty for null or malformed input
     */
    public static Hashtable<String, String> decodeTlv(String tlv) {
        Hashtable<String, String> result = new Hashtable<String, String>();
        if (!parse(tlv, result, true)) {
            result.clear();
            return result;
        }
        if (result.containsKey(MASKED_PAN_TAG)) {
            result.put("maskedPAN", result.get(MASKED_PAN_TAG));
        }
        return result;
    }

    /**
     * @return the entries as TLVs, in tag order
     */
    public static String encodeTlv(Hashtable<String, String> parameters) {
        StringBuilder tlv = new StringBuilder();
        List<String> tags = new ArrayList<String>(parameters.keySet());
        Collections.sort(tags);
        for (String tag : tags) {
            String value = parameters.get(tag);
            tlv.append(tag).append(encodeLength(value.length() / 2)).append(value);
        }
        return tlv.toString();
    }

    private static boolean parse(String tlv, Hashtable<String, String> result, boolean recurse) {
        if (tlv == null || tlv.length() % 2 != 0 || !BarcodeRenderer.isHexString(tlv)) {
            return false;
        }
        int pos = 0;
        while (pos < tlv.length()) {
            int tagStart = pos;
            int first = byteAt(tlv, pos);
            pos += 2;
            if ((first & 0x1f) == 0x1f) {
                int b;
                do {
                    if (pos >= tlv.length()) {
                        return false;
                    }
                    b = byteAt(tlv, pos);
                    pos += 2;
                } while ((b & 0x80) != 0);
            }
            String tag = tlv.substring(tagStart, pos).toUpperCase();
            if (pos >= tlv.length()) {
                return false;
            }
            int length = byteAt(tlv, pos);
            pos += 2;
            if (length > 0x80 && length <= 0x82) {
                int count = length - 0x80;
                length = 0;
                for (int i = 0; i < count; i++) {
                    if (pos >= tlv.length()) {
                        return false;
                    }
                    length = length << 8 | byteAt(tlv, pos);
                    pos += 2;
                }
            } else if (length >= 0x80) {
                return false;
            }
            if (pos + length * 2 > tlv.length()) {
                return false;
            }
            String value = tlv.substring(pos, pos + length * 2);
            pos += length * 2;
            result.put(tag, value);
            if (recurse && (first & 0x20) != 0 && !parse(value, result, true)) {
                return false;
            }
        }
        return true;
    }

    private static int byteAt(String hex, int pos) {
        return Integer.parseInt(hex.substring(pos, pos + 2), 16);
    }

    private static String hex(int value, int bytes) {
        String hex = Integer.toHexString(value).toUpperCase();
        while (hex.length() < bytes * 2) {
            hex = "0" + hex;
        }
        return hex;
    }
}
