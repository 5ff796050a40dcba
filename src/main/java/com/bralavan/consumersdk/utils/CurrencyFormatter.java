package com.bralavan.consumersdk.utils;

import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public final class CurrencyFormatter {

    /**
     * Format the provided amount as currency using the en_US locale.
     *
     * @param amount amount as a String
     * @return formatted currency amount
     */
    public static String formatCurrency(@Nullable final String amount) {
        // Null is treated as $0.00, while a non-numeric string throws NumberFormatException.
        // Half-up rounding turns "1.005" into "$1.01".
        final BigDecimal numericAmount = new BigDecimal(amount != null ? amount : "0.00");
        NumberFormat usFormat = NumberFormat.getCurrencyInstance(Locale.US);
        BigDecimal scaledAmount = numericAmount.setScale(2, BigDecimal.ROUND_HALF_UP );
        return usFormat.format(scaledAmount);
    }
}
