/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.wallet), which no registry
 * here serves: the constants the wallet calls and their results use.
 */
package com.google.android.gms.wallet;

public final class WalletConstants {

    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int ENVIRONMENT_TEST = 2;

    public static final int THEME_LIGHT = 1;

    /** Result code of an activity result that failed; EXTRA_ERROR_CODE tells why. */
    public static final int RESULT_ERROR = 1;

    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.wallet.EXTRA_ERROR_CODE";
    public static final String EXTRA_MASKED_WALLET = "com.google.android.gms.wallet.EXTRA_MASKED_WALLET";
    public static final String EXTRA_FULL_WALLET = "com.google.android.gms.wallet.EXTRA_FULL_WALLET";

    /** The request names no transaction the wallet knows, or a public key it can't use. */
    public static final int ERROR_CODE_INVALID_PARAMETERS = 404;
    /** The user's wallet holds no card that the request allows. */
    public static final int ERROR_CODE_BUYER_ACCOUNT_ERROR = 409;

    private WalletConstants() {
    }

    public static final class CardNetwork {

        public static final int AMEX = 1;
        public static final int DISCOVER = 2;
        public static final int JCB = 3;
        public static final int MASTERCARD = 4;
        public static final int VISA = 5;

        private CardNetwork() {
        }
    }

    public static final class PaymentMethodTokenizationType {

        /** The card is handed over encrypted for the "publicKey" parameter. */
        public static final int NETWORK_TOKEN = 2;

        private PaymentMethodTokenizationType() {
        }
    }
}
