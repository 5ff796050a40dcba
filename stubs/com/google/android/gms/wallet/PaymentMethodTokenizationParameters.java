/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.wallet), which no registry
 * here serves: how the wallet is to hand over the payment credentials (for network tokenization,
 * encrypted for the "publicKey" parameter).
 */
package com.google.android.gms.wallet;

import android.os.Bundle;

public final class PaymentMethodTokenizationParameters {

    private int mPaymentMethodTokenizationType;
    private final Bundle mParameters = new Bundle();

    private PaymentMethodTokenizationParameters() {
    }

    public static Builder newBuilder() {
        return new PaymentMethodTokenizationParameters().new Builder();
    }

    public int getVersionCode() {
        return 1;
    }

    public int getPaymentMethodTokenizationType() {
        return mPaymentMethodTokenizationType;
    }

    public Bundle getParameters() {
        return mParameters;
    }

    public final class Builder {

        public Builder setPaymentMethodTokenizationType(int type) {
            mPaymentMethodTokenizationType = type;
            return this;
        }

        public Builder addParameter(String name, String value) {
            mParameters.putString(name, value);
            return this;
        }

        public PaymentMethodTokenizationParameters build() {
            return PaymentMethodTokenizationParameters.this;
        }
    }
}
