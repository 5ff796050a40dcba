package com.bralavan.consumersdk.androidpay.utils;

import androidx.annotation.NonNull;

import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.WalletConstants;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The card networks Android Pay may use, and the readiness request built from them.
 */
public final class CardNetworks {

    private CardNetworks() {
    }

    /**
     * A new list, so changing it does not change the defaults: American Express, Discover, JCB,
     * MasterCard and Visa.
     */
    @NonNull
    public static ArrayList<Integer> getDefaultAllowedCards() {
        return new ArrayList<>(Arrays.asList(
                WalletConstants.CardNetwork.AMEX,
                WalletConstants.CardNetwork.DISCOVER,
                WalletConstants.CardNetwork.JCB,
                WalletConstants.CardNetwork.MASTERCARD,
                WalletConstants.CardNetwork.VISA));
    }

    /**
     * Asks whether the user's wallet holds a card of one of the allowed networks.
     *
     * @param allowedCards The allowed networks, WalletConstants.CardNetwork values
     */
    @NonNull
    public static IsReadyToPayRequest createReadyToPayRequest(@NonNull ArrayList<Integer> allowedCards) {
        return IsReadyToPayRequest.newBuilder()
                .addAllowedCardNetworks(allowedCards)
                .build();
    }
}
