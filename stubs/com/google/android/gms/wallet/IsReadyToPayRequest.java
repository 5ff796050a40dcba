/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.wallet), which no registry
 * here serves: asks whether the user's wallet holds a card of one of the allowed networks.
 */
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.Collection;

public final class IsReadyToPayRequest {

    private final ArrayList<Integer> mAllowedCardNetworks = new ArrayList<>();

    private IsReadyToPayRequest() {
    }

    public static Builder newBuilder() {
        return new IsReadyToPayRequest().new Builder();
    }

    public ArrayList<Integer> getAllowedCardNetworks() {
        return mAllowedCardNetworks;
    }

    public final class Builder {

        public Builder addAllowedCardNetworks(Collection<Integer> allowedCardNetworks) {
            mAllowedCardNetworks.addAll(allowedCardNetworks);
            return this;
        }

        public IsReadyToPayRequest build() {
            return IsReadyToPayRequest.this;
        }
    }
}
