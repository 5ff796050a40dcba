package com.bbpos.bbdevice;

/**
 * Hex conversions for command payloads.
 */
public final class CurrencyUtils {
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    /** The latest controller instance. */
    public static BBDeviceController controller;

    private CurrencyUtils() {
    }

    /**
     * Two hex digits per byte, high nibble first. An odd length gets a leading "0", so "ABC" gives
     * 0A BC; null gives no bytes.
     *
     * @throws IllegalArgumentException for a character that is not a hex digit
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = HEX_DIGITS.indexOf(Character.toUpperCase(hex.charAt(i * 2)));
            int low = HEX_DIGITS.indexOf(Character.toUpperCase(hex.charAt(i * 2 + 1)));
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Invalid HEX string: " + hex);
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    /**
     * @return two upper-case hex digits
     */
    public static String byteToHex(byte b) {
        return "" + HEX_DIGITS.charAt(b >> 4 & 0xf) + HEX_DIGITS.charAt(b & 0xf);
    }
}
