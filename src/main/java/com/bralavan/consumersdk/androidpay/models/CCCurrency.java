package com.bralavan.consumersdk.androidpay.models;

/**
 * Currencies a wallet payment can be made in, with their ISO 4217 codes.
 */
public enum CCCurrency {
    USD("USD");

    private final String mCurrencyCode;

    CCCurrency(String currencyCode) {
        mCurrencyCode = currencyCode;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    /**
     * The currency with the given code, or null for a code it does not know.
     */
    public static CCCurrency fromCurrencyCode(String currencyCode) {
        for (CCCurrency currency : values()) {
            if (currency.mCurrencyCode.equals(currencyCode)) {
                return currency;
            }
        }
        return null;
    }
}
