package com.bralavan.consumersdk.enums;

/**
 * Card issuers the SDK recognises from a card number; toString gives the name shown to the user.
 * ISSUER_NONE stands for no card number yet, ISSUER_OTHER for a number of no known issuer.
 */
public enum CCConsumerCardIssuer {
    ISSUER_VISA("Visa"),
    ISSUER_MASTERCARD("MasterCard"),
    ISSUER_AMEX("American Express"),
    ISSUER_DISCOVER("Discover"),
    ISSUER_DINERS("Diners Club"),
    ISSUER_JCB("JCB"),
    ISSUER_MAESTRO("Maestro"),
    ISSUER_OTHER("Other"),
    ISSUER_NONE("");

    private final String mDisplayName;

    CCConsumerCardIssuer(String displayName) {
        mDisplayName = displayName;
    }

    @Override
    public String toString() {
        return mDisplayName;
    }
}
