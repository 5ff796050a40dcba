package com.bralavan.consumersdk.androidpay.utils;

import android.graphics.Color;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.bralavan.consumersdk.androidpay.CCConsumerAndroidPayConfiguration;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;

/**
 * Builds the carts, wallet requests and fragment styles of the Android Pay flow from
 * {@link CCConsumerAndroidPayConfiguration}.
 */
public final class WalletHelper {

    private WalletHelper() {
    }

    /**
     * A cart for the total amount, in the configured currency.
     *
     * @param totalAmount The total, as the host app passed it
     */
    @NonNull
    public static Cart createCart(@NonNull String totalAmount) {
        return Cart.newBuilder()
                .setCurrencyCode(CCConsumerAndroidPayConfiguration.getInstance().getCCCurrency().getCurrencyCode())
                .setTotalPrice(totalAmount)
                .build();
    }

    /**
     * The request for the user's choice of card, asking for the card encrypted for the merchant
     * specific public key.
     *
     * @param cart         The cart to pay
     * @param cfcPublicKey The merchant specific public key
     */
    @NonNull
    public static MaskedWalletRequest createMaskedWalletRequest(@NonNull Cart cart, @NonNull String cfcPublicKey) {
        final CCConsumerAndroidPayConfiguration configuration = CCConsumerAndroidPayConfiguration.getInstance();
        return MaskedWalletRequest.newBuilder()
                .setMerchantName(configuration.getMerchantName())
                .setMerchantTransactionId(configuration.getMerchantTransactionId())
                .setPhoneNumberRequired(configuration.isPhoneNumberRequired())
                .setAllowDebitCard(configuration.isAllowDebitCard())
                .setAllowPrepaidCard(configuration.isAllowPrepaidCard())
                .addAllowedCardNetworks(configuration.getAllowedCards())
                .setCurrencyCode(cart.getCurrencyCode())
                .setEstimatedTotalPrice(cart.getTotalPrice())
                .setCart(cart)
                .setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                        .setPaymentMethodTokenizationType(WalletConstants.PaymentMethodTokenizationType.NETWORK_TOKEN)
                        .addParameter("publicKey", cfcPublicKey)
                        .build())
                .build();
    }

    /**
     * The request for the payment credentials of the masked wallet with googleTransactionId.
     */
    @NonNull
    public static FullWalletRequest createFullWalletRequest(@NonNull Cart cart, @NonNull String googleTransactionId) {
        return FullWalletRequest.newBuilder()
                .setGoogleTransactionId(googleTransactionId)
                .setMerchantTransactionId(CCConsumerAndroidPayConfiguration.getInstance().getMerchantTransactionId())
                .setCart(cart)
                .build();
    }

    /**
     * A full-width "Buy with Android Pay" button.
     */
    @NonNull
    public static WalletFragmentStyle createDefaultBuyButtonStyle() {
        return new WalletFragmentStyle()
                .setBuyButtonText(WalletFragmentStyle.BuyButtonText.BUY_WITH)
                .setBuyButtonWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * The chosen card on a white background.
     */
    @NonNull
    public static WalletFragmentStyle createDefaultConfirmationStyle() {
        return new WalletFragmentStyle()
                .setMaskedWalletDetailsBackgroundColor(Color.WHITE);
    }
}
