/*
 * Checks that WalletHelper copies the settings held in the shared
 * CCConsumerAndroidPayConfiguration into the masked and full wallet requests, and that
 * CardNetworks builds its ready-to-pay request from the configured networks. The test changes the
 * configuration first. It then builds one cart and makes both requests from that same cart, so
 * every request is checked against the same values. tearDown resets most of the changed settings
 * because the configuration object outlives the test.
 */
package com.bralavan.consumersdk.androidpay.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bralavan.consumersdk.androidpay.CCConsumerAndroidPayConfiguration;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.WalletConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The wallet requests carry the settings of CCConsumerAndroidPayConfiguration, and a cart the
 * amount it was made from.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletHelperTest {

    /**
     * getInstance() hands back one shared object, so values set here stay visible to later tests
     * in the same process until tearDown changes them.
     */
    private final CCConsumerAndroidPayConfiguration mConfiguration = CCConsumerAndroidPayConfiguration.getInstance();

    @After
    public void tearDown() {
        // The restored values are a null transaction id, phone number not required, debit and
        // prepaid allowed, and the default network list; the merchant name set by the test is left
        // as it is.
        mConfiguration.setMerchantTransactionId(null);
        mConfiguration.setPhoneNumberRequired(false);
        mConfiguration.setAllowDebitCard(true);
        mConfiguration.setAllowPrepaidCard(true);
        mConfiguration.setAllowedCards(CardNetworks.getDefaultAllowedCards());
    }

    @Test
    public void walletRequests_followConfiguration() {
        // assertEquals on lists compares elements in order, so every request built from this list
        // must keep VISA before MASTERCARD.
        final ArrayList<Integer> networks = new ArrayList<>(Arrays.asList(WalletConstants.CardNetwork.VISA,
                WalletConstants.CardNetwork.MASTERCARD));
        mConfiguration.setMerchantName("Corner Shop");
        mConfiguration.setMerchantTransactionId("order-7");
        mConfiguration.setPhoneNumberRequired(true);
        mConfiguration.setAllowDebitCard(false);
        mConfiguration.setAllowPrepaidCard(false);
        mConfiguration.setAllowedCards(networks);

        // Only the amount is passed as text; the checks show it is kept unchanged as the total and
        // paired with USD.
        final Cart cart = WalletHelper.createCart("12.34");
        assertEquals("12.34", cart.getTotalPrice());
        assertEquals("USD", cart.getCurrencyCode());

        // The masked request must echo every configuration value set above and take its estimated
        // total and currency from the cart. It must also ask for network tokens, with the given
        // key under the publicKey parameter.
        final MaskedWalletRequest masked = WalletHelper.createMaskedWalletRequest(cart, "merchant-key");
        assertEquals("Corner Shop", masked.getMerchantName());
        assertEquals("order-7", masked.getMerchantTransactionId());
        assertTrue(masked.isPhoneNumberRequired());
        assertFalse(masked.allowDebitCard());
        assertFalse(masked.allowPrepaidCard());
        assertEquals(networks, masked.getAllowedCardNetworks());
        assertEquals("USD", masked.getCurrencyCode());
        assertEquals("12.34", masked.getEstimatedTotalPrice());
        // assertSame requires the very same Cart object to be attached, not an equal one.
        assertSame(cart, masked.getCart());
        final PaymentMethodTokenizationParameters tokenization = masked.getPaymentMethodTokenizationParameters();
        assertEquals(WalletConstants.PaymentMethodTokenizationType.NETWORK_TOKEN, tokenization.getPaymentMethodTokenizationType());
        assertEquals("merchant-key", tokenization.getParameters().getString("publicKey"));

        // The Google transaction id comes from the argument, while the merchant transaction id
        // comes from the configuration.
        final FullWalletRequest full = WalletHelper.createFullWalletRequest(cart, "google-1");
        assertEquals("google-1", full.getGoogleTransactionId());
        assertEquals("order-7", full.getMerchantTransactionId());
        assertSame(cart, full.getCart());

        // The request is built from the configuration's own list, so it must carry the same
        // networks in the same order.
        assertEquals(networks, CardNetworks.createReadyToPayRequest(mConfiguration.getAllowedCards()).getAllowedCardNetworks());
    }
}
