/*
 * Strips the separator from an expiration date string by deleting the single character at the
 * index the separator enum reports. Empty input or a missing separator yields null, and separators
 * not listed in the switch return the text unchanged.
 */
package com.bralavan.consumersdk.utils;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.bralavan.consumersdk.enums.CCConsumerExpirationDateSeparator;

public final class ExpirationDateFormatter {

    @Nullable
    public static String removeSeparator(
            @Nullable String expirationDate,
            @Nullable CCConsumerExpirationDateSeparator separator) {
        if (TextUtils.isEmpty(expirationDate) || separator == null) {
            return null;
        }

        StringBuilder dateBuilder = new StringBuilder(expirationDate);
        switch (separator) {
            case SLASH:
            case SPACE:
            case DASH:
                // Removes only that one index; a date shorter than the position makes deleteCharAt
                // throw StringIndexOutOfBoundsException.
                dateBuilder = dateBuilder.deleteCharAt(separator.getSeparatorPosition());
                break;
            case SLASH_SHORT:
                dateBuilder = dateBuilder.deleteCharAt(separator.getSeparatorPosition());
                break;
            default:
                // Do nothing
        }

        return dateBuilder.toString();
    }
}
