package com.bralavan.consumersdk.androidpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bralavan.consumersdk.CCConsumer;
import com.bralavan.consumersdk.CCConsumerApiCallbacks;
import com.bralavan.consumersdk.androidpay.utils.CardNetworks;
import com.bralavan.consumersdk.androidpay.utils.WalletHelper;
import com.bralavan.consumersdk.domain.request.CCConsumerAndroidPayGetTokenRequest;
import com.bralavan.consumersdk.domain.response.CCConsumerApiPublicKeyResponse;
import com.bralavan.consumersdk.domain.response.CCConsumerApiResponse;
import com.bralavan.consumersdk.utils.SdkLogger;
import com.bralavan.consumersdk.views.payment.PaymentBaseActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodToken;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentMode;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.google.gson.GsonBuilder;

/**
 * Abstract class to handle all the processes involved in the process of interacting with
 * Android Pay api from Google. This is the main integration point for Android Pay support in
 * the Consumer SDK. A merchant specific public key is requested from the server and used for
 * the masked wallet request; once the full wallet is received, its payment token is used to
 * create a token.
 */
public abstract class CCConsumerAndroidPayActivity extends PaymentBaseActivity implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = CCConsumerAndroidPayActivity.class.getSimpleName();
    /**
     * This key carries a total amount String on the first launch but a Cart parcelable when
     * "wallet_key" is also present.
     */
    public static final String ANDROID_PAY_TOTAL_AMOUNT_KEY = "wallet_cart_key";

    /**
     * Saved under "wallet_key" in onSaveInstanceState and taken back in onCreate; null until the
     * buy button or the launching intent supplies one.
     */
    protected MaskedWallet maskedWallet;
    protected Cart cart;
    /** Built once, as Play services lets an activity auto-manage a single client. */
    private GoogleApiClient googleApiClient;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A masked wallet saved before a recreation comes back, in place of the launching intent's.
        if (savedInstanceState != null) {
            maskedWallet = savedInstanceState.getParcelable("wallet_key");
        }

        // Two launch modes: with a masked wallet, the confirmation fragment is shown directly;
        // without one, the buy-button flow starts.
        if (getIntent().getParcelableExtra("wallet_key") != null) {
            if (maskedWallet == null) {
                maskedWallet = getIntent().getParcelableExtra("wallet_key");
            }
            cart = getIntent().getParcelableExtra(ANDROID_PAY_TOTAL_AMOUNT_KEY);
            showWalletFragment(createConfirmationFragment());
        } else {
            // With Android Pay enabled the amount is mandatory; with it disabled, passing an
            // amount is rejected, so both cases throw IllegalArgumentException.
            final String totalAmount = getIntent().getStringExtra(ANDROID_PAY_TOTAL_AMOUNT_KEY);
            if (isAndroidPayEnabled()) {
                if (totalAmount != null) {
                    cart = WalletHelper.createCart(totalAmount);
                } else {
                    throw new IllegalArgumentException("Total Amount for Android Pay must be provided!");
                }
                // Runs only after the cart exists, because createMaskedWalletFragment later builds
                // the request from it.
                checkAndroidPayReadiness(createGoogleApiClient());
            } else {
                if (totalAmount != null) {
                    throw new IllegalArgumentException("Invalid parameter Total Amount. Android Pay not Supported.");
                }
            }
        }
    }

    /**
     * Create an API Client for Android Pay Services, or return the one created before
     * @return an instance of the {@link com.google.android.gms.common.api.GoogleApiClient} object
     */
    private GoogleApiClient createGoogleApiClient() {
        // enableAutoManage ties the client to this activity's lifecycle and routes connection
        // failures to onConnectionFailed.
        if (googleApiClient != null) {
            return googleApiClient;
        }
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                        .setEnvironment(getWalletEnvironment())
                        .build())
                .enableAutoManage(this, this)
                .build();
        return googleApiClient;
    }

    /**
     * Check if the Device is ready to interact with Android Pay with one of the allowed cards.
     * @param googleApiClient The client used for the check
     * @see CardNetworks#createReadyToPayRequest(java.util.ArrayList)
     */
    private void checkAndroidPayReadiness(@NonNull final GoogleApiClient googleApiClient) {
        // Check if the user can make payments with Android Pay
        final IsReadyToPayRequest readyToPayRequest = CardNetworks.createReadyToPayRequest(CCConsumerAndroidPayConfiguration.getInstance().getAllowedCards());

        // Flow: isReadyToPay, then the merchant public key, then the buy-button fragment, then
        // onReadinessChecked(true). Any failed step reports false instead.
        Wallet.Payments.isReadyToPay(googleApiClient, readyToPayRequest)
                .setResultCallback(
                        new ResultCallback<BooleanResult>() {
                            @Override
                            public void onResult(@NonNull BooleanResult booleanResult) {
                                if (booleanResult.getStatus().isSuccess()) {
                                    SdkLogger.logDebug(TAG, "[isReadyToPay]::[" + booleanResult.getValue() + "]::[Status]::" + booleanResult.getStatus());
                                    if (booleanResult.getValue()) {
                                        // Fetch the public key needed for the buy button
                                        requestPublicKey();
                                    } else {
                                        // Android Pay cannot be used
                                        onReadinessChecked(false);
                                    }
                                } else {
                                    // Error making isReadyToPay call
                                    SdkLogger.logDebug(TAG, "[Error checking for Android pay availability]::[Status]::[" + booleanResult.getStatus() + "]");
                                    onReadinessChecked(false);
                                }
                            }
                        });
    }

    /**
     * Called with false on a failed or negative readiness check or a key error; called with true
     * only after onBuyButtonFragmentReady has received the fragment.
     */
    protected abstract void onReadinessChecked(boolean isAvailable);

    protected void onWalletReady() {
        // left blank for extensibility
    }

    protected void onWalletUpdated() {
        // left blank for extensibility
    }

    protected void generateToken(@NonNull final CCConsumerAndroidPayGetTokenRequest payRequest, @NonNull final FullWallet wallet) {
        // left blank for extensibility
    }

    protected void onBuyButtonFragmentReady(@NonNull SupportWalletFragment walletFragment) {
        // left blank for extensibility
    }

    protected void showWalletFragment(@NonNull final SupportWalletFragment walletFragment) {
        // left blank for extensibility
    }

    @NonNull
    private WalletFragmentStyle getBuyButtonStyle() {
        return CCConsumerAndroidPayConfiguration.getInstance().getBuyWithAndroidButtonStyle();
    }

    @NonNull
    private WalletFragmentStyle getConfirmationStyle() {
        return CCConsumerAndroidPayConfiguration.getInstance().getConfirmationFragmentStyle();
    }

    private void requestPublicKey() {
        CCConsumer.getInstance().getApi().getPublicKey(new CCConsumerApiCallbacks() {
            @Override
            public void onApiResponse(@NonNull CCConsumerApiResponse response) {
                if (response.getCCConsumerError() != null) {
                    SdkLogger.logDebug(TAG, "[Unable to get Merchant Specific Public Key]::[Error]:[" + response.getCCConsumerError().getResponseMessage() + "]");
                    onReadinessChecked(false);
                } else {
                    // With no error and a different response type, neither
                    // onBuyButtonFragmentReady nor onReadinessChecked is called.
                    if (response instanceof CCConsumerApiPublicKeyResponse) {
                        onBuyButtonFragmentReady(createMaskedWalletFragment(((CCConsumerApiPublicKeyResponse) response).getPublicKey()));
                        onReadinessChecked(true);
                    }
                }
            }
        });
    }

    /**
     * The same environment is used for the API client and both fragments, so test and production
     * are never mixed within one flow.
     */
    private int getWalletEnvironment() {
        return CCConsumerAndroidPayConfiguration.getInstance().isTestMode() ? WalletConstants.ENVIRONMENT_TEST : WalletConstants.ENVIRONMENT_PRODUCTION;
    }

    /**
     * Subclasses return false to skip the readiness check; a total amount in the intent then
     * throws.
     */
    protected boolean isAndroidPayEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays -1 when no result data was returned.
        int errorCode = -1;

        if (data != null) {
            errorCode = data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, -1);
            SdkLogger.logGoogleApiError(TAG, errorCode);
        }

        // Request codes match those set here: 4 for the buy button, 5 for the confirmation
        // fragment, 6 for loadFullWallet. Only RESULT_OK is acted on; other result codes are
        // ignored.
        switch (requestCode) {
            case 1:
                SdkLogger.logGoogleApiError(TAG, errorCode);
                break;
            // Masked wallet requested by the buy button fragment
            case 4:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (data != null && data.hasExtra(WalletConstants.EXTRA_MASKED_WALLET)) {
                            onMaskedWalletReceived(data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET));
                        }
                        break;
                }
                break;
            // Full wallet requested by requestFullWallet()
            case 6:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (data != null && data.hasExtra(WalletConstants.EXTRA_FULL_WALLET)) {
                            onFullWalletReceived(data
                                    .getParcelableExtra(WalletConstants.EXTRA_FULL_WALLET));
                        }
                        break;
                }
                break;
            // Masked wallet changed in the confirmation fragment
            case 5:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (data != null && data.hasExtra(WalletConstants.EXTRA_MASKED_WALLET)) {
                            onMaskedWalletUpdated(data
                                    .getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET));
                        }
                        break;
                }
                break;
            // Codes not used by this class go to the base activity.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Callback method for failed connections to Google Play Services.
     * @param connectionResult The result of the failed connection
     */
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Leave test mode after a failed connection
        SdkLogger.logConnectionResult(TAG, connectionResult);
        CCConsumerAndroidPayConfiguration.getInstance().setTestMode(false);
    }

    /**
     * Create a MaskedWalletFragment to make the API call to Google Wallet to get the
     * data for validation.
     * @param cfcPublicKey The merchant specific public key
     * @return The buy button fragment
     */
    private SupportWalletFragment createMaskedWalletFragment(@NonNull String cfcPublicKey) {
        final WalletFragmentStyle style = getBuyButtonStyle();
        final SupportWalletFragment walletFragment = SupportWalletFragment.newInstance(
                WalletFragmentOptions.newBuilder()
                        .setEnvironment(getWalletEnvironment())
                        .setFragmentStyle(style)
                        .setTheme(WalletConstants.THEME_LIGHT)
                        .setMode(WalletFragmentMode.BUY_BUTTON)
                        .build());
        // cart is non-null here: it is built in onCreate before the readiness check that leads to
        // this call.
        final MaskedWalletRequest maskedWalletRequest = WalletHelper.createMaskedWalletRequest(cart, cfcPublicKey);
        walletFragment.initialize(WalletFragmentInitParams.newBuilder()
                .setMaskedWalletRequest(maskedWalletRequest)
                .setMaskedWalletRequestCode(4)
                .build());
        SdkLogger.logMaskedWalletRequest(TAG + ":[Creating Masked Wallet]", maskedWalletRequest);
        return walletFragment;
    }

    private SupportWalletFragment createConfirmationFragment() {
        final WalletFragmentStyle style = getConfirmationStyle();
        final SupportWalletFragment walletFragment = SupportWalletFragment.newInstance(
                WalletFragmentOptions.newBuilder()
                        .setEnvironment(getWalletEnvironment())
                        .setFragmentStyle(style)
                        .setTheme(WalletConstants.THEME_LIGHT)
                        .setMode(WalletFragmentMode.SELECTION_DETAILS)
                        .build());
        walletFragment.initialize(WalletFragmentInitParams.newBuilder()
                .setMaskedWallet(maskedWallet)
                .setMaskedWalletRequestCode(5)
                .build());
        return walletFragment;
    }

    private void onMaskedWalletReceived(@NonNull MaskedWallet maskedWallet) {
        SdkLogger.logMaskedWallet(TAG + ":[Masked Wallet Received]", maskedWallet);
        this.maskedWallet = maskedWallet;
        onWalletReady();
    }

    private void onMaskedWalletUpdated(@NonNull final MaskedWallet maskedWallet) {
        SdkLogger.logMaskedWallet(TAG + " [Masked Wallet Updated]", maskedWallet);
        this.maskedWallet = maskedWallet;
        onWalletUpdated();
    }

    private void onFullWalletReceived(@NonNull FullWallet fullWallet) {
        SdkLogger.logFullWallet(TAG + "[Full Wallet Received]", fullWallet);
        final PaymentMethodToken paymentMethodToken = fullWallet.getPaymentMethodToken();
        // Without a payment token, generateToken is never called and the flow stops here.
        if (paymentMethodToken != null) {
            // The token is a JSON string parsed by Gson into the request sent for tokenization.
            final CCConsumerAndroidPayGetTokenRequest payRequest = new GsonBuilder().create().fromJson(paymentMethodToken.getToken(), CCConsumerAndroidPayGetTokenRequest.class);
            generateToken(payRequest, fullWallet);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null if no masked wallet has arrived yet.
        outState.putParcelable("wallet_key", maskedWallet);
    }

    /**
     * Needs both cart and maskedWallet, otherwise it throws IllegalStateException. The activity's
     * one client is used, and the result comes back to onActivityResult with code 6.
     */
    protected void requestFullWallet() {
        if (cart != null && maskedWallet != null) {
            final FullWalletRequest fullWalletRequest = WalletHelper.createFullWalletRequest(cart, maskedWallet.getGoogleTransactionId());
            SdkLogger.logFullWalletRequest(TAG + "[Full Wallet Request]", fullWalletRequest);
            Wallet.Payments.loadFullWallet(createGoogleApiClient(),
                    fullWalletRequest,
                    6);
        } else {
            throw new IllegalStateException("Missing Cart or Wallet object!");
        }
    }
}
