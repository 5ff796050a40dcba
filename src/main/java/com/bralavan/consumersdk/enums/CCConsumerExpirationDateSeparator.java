/*
 * Lists the separators allowed between month and year in an expiration date, each paired with its
 * pattern; getLength returns the pattern length, for example 5 for MM/yy.
 */
package com.bralavan.consumersdk.enums;

public enum  CCConsumerExpirationDateSeparator {

    /**
     * NONE has no separator, so it returns -1 instead of index 2, where the other constants place
     * the separator after the two month digits.
     */
    NONE('\0', "MMyyyy") {
        @Override
        public int getSeparatorPosition() {
            return SEPARATOR_POSITION_NONE;
        }
    },
    SLASH('/', "MM/yyyy"),
    SLASH_SHORT('/', "MM/yy"),
    SPACE(' ', "MM yyyy"),
    DASH('-', "MM-yyyy"),;

    private static final int SEPARATOR_POSITION_NONE = -1;

    private static final int SEPARATOR_POSITION = 2;

    private char mValue;

    private String mFormat;

    CCConsumerExpirationDateSeparator(char value, String format) {
        mValue = value;
        mFormat = format;
    }

    public int getLength() {
        return mFormat.length();
    }
    public char getValue() {
        return mValue;
    }

    public String getFormat() {
        return mFormat;
    }

    public int getSeparatorPosition() {
        return SEPARATOR_POSITION;
    }
}
