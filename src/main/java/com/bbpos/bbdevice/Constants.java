package com.bbpos.bbdevice;

import java.util.Hashtable;

/**
 * Fixed tables of the controller.
 */
public final class Constants {
    /**
     * The one-byte display code the reader is sent for each currency character (one byte each,
     * as the payloads give a count of characters, not of bytes). Letters, space, dot and dollar
     * are their ASCII codes. The reader's codes for the other symbols are not known here: they
     * get 0x80 upwards, in the enum's order, as placeholders.
     */
    public static final Hashtable<BBDeviceController.CurrencyCharacter, byte[]> currencyCharacterBytes =
            new Hashtable<BBDeviceController.CurrencyCharacter, byte[]>();

    static {
        int placeholder = 0x80;
        for (BBDeviceController.CurrencyCharacter c : BBDeviceController.CurrencyCharacter.values()) {
            String name = c.name();
            int code;
            if (name.length() == 1) {
                code = name.charAt(0);
            } else if (c == BBDeviceController.CurrencyCharacter.SPACE) {
                code = ' ';
            } else if (c == BBDeviceController.CurrencyCharacter.DOT) {
                code = '.';
            } else if (c == BBDeviceController.CurrencyCharacter.DOLLAR) {
                code = '$';
            } else {
                code = placeholder++;
            }
            currencyCharacterBytes.put(c, new byte[] {(byte) code});
        }
    }

    private Constants() {
    }
}
