/*
 * Drives the confirmation screen the way the accounts screen starts it: with a masked wallet
 * picked at the wallet's buy button and the cart in its intent. It then follows the confirm path
 * through to a token from a local tokenizer server. Each test starts that server and points the
 * consumer API at it, and also sets the card and email the wallet will return; tearDown undoes all
 * of this because those settings live on shared singletons. Work that finishes on other threads is
 * awaited with waitFor, which keeps running the main looper until a condition holds. Two inner
 * activities stand in for a host: one holds the buy button and keeps its result, the other checks
 * out with the full wallet on its own screen.
 */
package com.bralavan.consumersdk.androidpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.bralavan.ccconsumersdk.R;
import com.bralavan.consumersdk.CCConsumer;
import com.bralavan.consumersdk.CCConsumerApiCallbacks;
import com.bralavan.consumersdk.androidpay.models.CCCurrency;
import com.bralavan.consumersdk.androidpay.utils.WalletHelper;
import com.bralavan.consumersdk.domain.request.CCConsumerAndroidPayGetTokenRequest;
import com.bralavan.consumersdk.domain.response.CCConsumerApiAndroidPayTokenResponse;
import com.bralavan.consumersdk.domain.response.CCConsumerApiPublicKeyResponse;
import com.bralavan.consumersdk.domain.response.CCConsumerApiResponse;
import com.bralavan.consumersdk.views.payment.components.LoadingDialogFragment;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentMode;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import tokenizer.TokenizerServer;
import tokenizer.WalletPayloadCipher;

/**
 * The confirmation screen as the accounts screen starts it: a masked wallet from the wallet's buy
 * button under "wallet_key" and the cart under "wallet_cart_key"; the full wallet's token is
 * exchanged at the tokenizer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CConsumerConfirmationActivityTest {

    private static final String VISA = "4111111111111111";
    private static final String EMAIL = "buyer@example.com";

    /**
     * Started again for every test and stopped in tearDown; the API endpoint is built from the
     * port the server reports.
     */
    private TokenizerServer mServer;
    private Cart mCart;

    @Before
    public void setUp() throws Exception {
        mServer = TokenizerServer.start(0);
        CCConsumer.getInstance().getApi().setEndPoint("http://127.0.0.1:" + mServer.getPort() + "/cardsecure/cs");
        CCConsumerAndroidPayConfiguration.getInstance().setMerchantTransactionId("order-7");
        Wallet.Payments.setUserWallet(VISA, EMAIL);
        // The cart is for 12.34, and the confirm test expects that same total in the token
        // response.
        mCart = WalletHelper.createCart("12.34");
    }

    @After
    public void tearDown() {
        mServer.stop();
        Wallet.Payments.setUserWallet(null, null);
        CCConsumerAndroidPayConfiguration.getInstance().setMerchantTransactionId(null);
    }

    @Test
    public void confirm_returnsTokenResponse() throws Exception {
        // The card is encrypted for the server's own key, so the server can turn it into a token.
        final MaskedWallet maskedWallet = chooseCard(serverPublicKey());
        final CConsumerConfirmationActivity activity = startConfirmation(maskedWallet);
        // The screen shows the wallet's confirmation fragment in its frame before the user
        // confirms.
        assertTrue(activity.getSupportFragmentManager()
                .findFragmentById(R.id.frame_layout_android_pay_confirmation_fragment) instanceof SupportWalletFragment);

        activity.findViewById(R.id.button_confirm_order).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // executePendingTransactions lets the loading dialog be found straight after the click,
        // while the token request is still in progress.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG));
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        final CCConsumerApiAndroidPayTokenResponse response = shadowOf(activity).getResultIntent()
                .getParcelableExtra("android_pay_token_response_key");
        // The token keeps the card's last four digits but is not the card number itself.
        assertTrue(response.getToken().endsWith("1111"));
        assertNotEquals(VISA, response.getToken());
        assertEquals("12.34", response.getTotal());
        assertEquals(CCCurrency.USD, response.getCCCurrency());
        // The response keeps the wallet's transaction ID, descriptions and email, and also the
        // merchant ID set in setUp.
        assertEquals(maskedWallet.getGoogleTransactionId(), response.getGoogleTransactionId());
        assertEquals("order-7", response.getMerchantTransactionId());
        assertArrayEquals(maskedWallet.getPaymentDescriptions(), response.getPaymentDescriptions());
        assertEquals(EMAIL, response.getEmail());
    }

    @Test
    public void refusedToken_showsErrorAndStays() throws Exception {
        // The card is encrypted for a key that is not the token server's, so it can't verify it.
        final String otherKey = Base64.getEncoder().encodeToString(WalletPayloadCipher.generateKeyPair().getPublic().getEncoded());
        final CConsumerConfirmationActivity activity = startConfirmation(chooseCard(otherKey));

        activity.findViewById(R.id.button_confirm_order).performClick();
        // The refusal comes back asynchronously, so the test waits until an AlertDialog is the
        // latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Running the looper once more lets the loading dialog be dismissed before checking that
        // it is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG));
        assertFalse(activity.isFinishing());

        // Confirmed again, the full wallet is asked for once more and refused once more.
        final Dialog refused = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.button_confirm_order).performClick();
        // Checking for a different dialog object proves that the second confirm produced a new
        // refusal and is not just seeing the old dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != refused && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void communicationError_closesScreen() throws Exception {
        final CConsumerConfirmationActivity activity = startConfirmation(chooseCard(serverPublicKey()));

        // A cancelled result for the wallet request counts as a communication error: the screen
        // shows a dialog and stays open until its neutral button is pressed.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirmation_activity_android_pay_comm_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hostCheckout_fullWalletOnTheBuyButtonsScreenAlsoOnceRecreated() throws Exception {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)
                .putExtra(CCConsumerAndroidPayActivity.ANDROID_PAY_TOTAL_AMOUNT_KEY, "12.34");
        // setup() takes the activity through create, start and resume, so the buy button can be
        // added; it is then waited on because it is added with a plain commit.
        final ActivityController<CheckoutActivity> controller = Robolectric.buildActivity(CheckoutActivity.class, intent).setup();
        final CheckoutActivity activity = controller.get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) != null);
        activity.getSupportFragmentManager().findFragmentById(android.R.id.content).requireView().performClick();
        // Clicking the buy button delivers the masked wallet to the activity, and onWalletReady
        // then removes the button.
        waitFor(() -> activity.maskedWallet != null);

        activity.requestFullWallet();
        waitFor(() -> activity.mFullWallet != null);
        assertEquals(activity.maskedWallet.getGoogleTransactionId(), activity.mFullWallet.getGoogleTransactionId());

        // After recreation, the full wallet request still returns a wallet with the masked
        // wallet's transaction ID, so the recreated activity keeps that wallet.
        final CheckoutActivity recreated = controller.recreate().get();
        recreated.requestFullWallet();
        waitFor(() -> recreated.mFullWallet != null);
        assertEquals(activity.maskedWallet.getGoogleTransactionId(), recreated.mFullWallet.getGoogleTransactionId());
    }

    /** The tokenizer's public key (KG), as the accounts screen asks for it. */
    private static String serverPublicKey() throws InterruptedException {
        // The callback can run on another thread, so the response is passed back through an
        // AtomicReference and checked while waitFor runs the main looper.
        final AtomicReference<CCConsumerApiResponse> result = new AtomicReference<>();
        CCConsumer.getInstance().getApi().getPublicKey(new CCConsumerApiCallbacks() {
            @Override
            public void onApiResponse(@NonNull CCConsumerApiResponse response) {
                result.set(response);
            }
        });
        waitFor(() -> result.get() != null);
        return ((CCConsumerApiPublicKeyResponse) result.get()).getPublicKey();
    }

    /** The user picks the wallet's card at the wallet's buy button for a request with publicKey. */
    private MaskedWallet chooseCard(String publicKey) throws InterruptedException {
        // A fresh host is used for each pick so that mData holds only this pick's result.
        final HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        final SupportWalletFragment buyButton = SupportWalletFragment.newInstance(WalletFragmentOptions.newBuilder()
                .setMode(WalletFragmentMode.BUY_BUTTON).build());
        // The masked wallet request is built from this test's cart and the given key; request code
        // 4 is how the result gets back to HostActivity.
        buyButton.initialize(WalletFragmentInitParams.newBuilder()
                .setMaskedWalletRequest(WalletHelper.createMaskedWalletRequest(mCart, publicKey))
                .setMaskedWalletRequestCode(4).build());
        // commitNow attaches the fragment at once, so that requireView has a view to click.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, buyButton).commitNow();
        buyButton.requireView().performClick();
        waitFor(() -> host.mData != null);
        return host.mData.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
    }

    private CConsumerConfirmationActivity startConfirmation(MaskedWallet maskedWallet) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), CConsumerConfirmationActivity.class);
        intent.putExtra("wallet_key", maskedWallet);
        intent.putExtra("wallet_cart_key", mCart);
        return Robolectric.buildActivity(CConsumerConfirmationActivity.class, intent).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 seconds: each round fails if the deadline has passed, otherwise runs
        // pending main-thread work and then sleeps 10 ms so other threads can progress.
        final long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("not done within 10 s", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * A host's own checkout on the wallet activity: the buy button, which gives way once the user
     * picked a card, then the full wallet on the same screen.
     */
    public static class CheckoutActivity extends CCConsumerAndroidPayActivity {

        /**
         * Set only by generateToken, which this activity overrides to keep the wallet instead of
         * asking for a token.
         */
        private FullWallet mFullWallet;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that the views created there use it.
            setTheme(R.style.CCConsumerTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void onReadinessChecked(boolean isAvailable) {
        }

        @Override
        protected void onBuyButtonFragmentReady(@NonNull SupportWalletFragment walletFragment) {
            // Replaces whatever is in the content view, so that the buy button is the one fragment
            // the test finds there.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, walletFragment).commit();
        }

        @Override
        protected void onWalletReady() {
            // Runs once the user has picked a card and removes the buy button from the screen.
            getSupportFragmentManager().beginTransaction()
                    .remove(getSupportFragmentManager().findFragmentById(android.R.id.content)).commit();
        }

        @Override
        protected void generateToken(@NonNull CCConsumerAndroidPayGetTokenRequest payRequest, @NonNull FullWallet wallet) {
            mFullWallet = wallet;
        }
    }

    /** Holds the wallet's buy button and keeps the activity result it hands back. */
    public static class HostActivity extends FragmentActivity {

        /**
         * Null until the buy button returns its result; chooseCard waits on this and then reads
         * the masked wallet from it.
         */
        private Intent mData;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // super is called first so that the fragment that started the request still gets its
            // result.
            super.onActivityResult(requestCode, resultCode, data);
            mData = data;
        }
    }
}
