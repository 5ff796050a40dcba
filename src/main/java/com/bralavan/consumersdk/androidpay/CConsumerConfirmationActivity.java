/*
 * Confirmation screen for an Android Pay purchase: it shows the chosen masked wallet, and on the
 * confirm button it asks for the full wallet, turns its payment token into a server token and
 * returns that to the caller. The base onCreate runs first, finds the masked wallet and cart in
 * the launching intent and passes the confirmation fragment to showWalletFragment here. A click
 * shows the loading fragment and calls requestFullWallet. The full wallet arrives through the base
 * onActivityResult, which calls generateToken, and the API callback ends the screen with RESULT_OK
 * or shows an error dialog.
 */
package com.bralavan.consumersdk.androidpay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.bralavan.ccconsumersdk.R;
import com.bralavan.consumersdk.CCConsumer;
import com.bralavan.consumersdk.CCConsumerApiCallbacks;
import com.bralavan.consumersdk.androidpay.models.CCCurrency;
import com.bralavan.consumersdk.domain.request.CCConsumerAndroidPayGetTokenRequest;
import com.bralavan.consumersdk.domain.response.CCConsumerApiAndroidPayTokenResponse;
import com.bralavan.consumersdk.domain.response.CCConsumerApiResponse;
import com.bralavan.consumersdk.utils.SdkLogger;
import com.bralavan.consumersdk.views.payment.accounts.PaymentAccountsActivity;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;

public final class CConsumerConfirmationActivity extends CCConsumerAndroidPayActivity implements View.OnClickListener {

    private static final String TAG = CConsumerConfirmationActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android_pay_confirmation);
        findViewById(R.id.button_confirm_order).setOnClickListener(this);
    }

    /**
     * Left empty: with a masked wallet in the intent the base onCreate takes the confirmation
     * path, which runs no readiness check.
     */
    @Override
    protected void onReadinessChecked(boolean isAvailable) {

    }

    @Override
    protected void showWalletFragment(@NonNull final SupportWalletFragment walletFragment) {
        // Replaces rather than adds, so a second call still leaves a single fragment in the
        // container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_layout_android_pay_confirmation_fragment, walletFragment)
                .commit();
    }

    @Override
    protected void generateToken(@NonNull final CCConsumerAndroidPayGetTokenRequest payRequest, @NonNull final FullWallet wallet) {
        CCConsumer.getInstance().getApi().generateTokenFromAndroidPayload(payRequest, new CCConsumerApiCallbacks() {
            @Override
            public void onApiResponse(@NonNull CCConsumerApiResponse response) {
                // Removed before any branch, so the spinner shown by confirmOrder goes away on
                // success, on error and on any other response type.
                removeLoadingFragment();
                if (response.getCCConsumerError() != null) {
                    showErrorDialog(R.string.error, response.getCCConsumerError().getResponseMessage());
                    SdkLogger.logDebug(TAG, response.getCCConsumerError().getResponseMessage());
                } else {
                    if (response instanceof CCConsumerApiAndroidPayTokenResponse) {
                        final CCConsumerApiAndroidPayTokenResponse androidPayTokenResponse = (CCConsumerApiAndroidPayTokenResponse) response;
                        // Adds order details from the local objects: total and currency from the
                        // cart, the Google transaction id from the masked wallet, and merchant
                        // transaction id, descriptions and email from the full wallet.
                        androidPayTokenResponse.setTotal(cart.getTotalPrice());
                        androidPayTokenResponse.setCCCurrency(CCCurrency.fromCurrencyCode(cart.getCurrencyCode()));
                        androidPayTokenResponse.setGoogleTransactionId(maskedWallet.getGoogleTransactionId());
                        androidPayTokenResponse.setMerchantTransactionId(wallet.getMerchantTransactionId());
                        androidPayTokenResponse.setPaymentDescriptions(wallet.getPaymentDescriptions());
                        androidPayTokenResponse.setEmail(wallet.getEmail());
                        SdkLogger.logDebug(TAG, androidPayTokenResponse.toString());
                        returnTokenResponse(androidPayTokenResponse);
                    }
                }
            }
        });
    }

    private void returnTokenResponse(@NonNull final CCConsumerApiAndroidPayTokenResponse response) {
        // Puts the response into the launching intent and returns that same intent, so the result
        // also carries the original extras such as the wallet and cart.
        getIntent().putExtra(PaymentAccountsActivity.ANDROID_PAY_TOKEN_RESPONSE_KEY, response);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base handles the wallet request codes first; for code 1 it only logs, so the
        // user-facing handling for that code is added here.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                removeLoadingFragment();
                // Dismissing the dialog also finishes the screen without setting a result, so the
                // caller gets the default canceled result.
                showErrorDialogWithListener(R.string.error, getString(R.string.confirmation_activity_android_pay_comm_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        CConsumerConfirmationActivity.this.finish();
                    }
                });
                break;
        }
    }

    @Override
    public void onClick(View v) {
        confirmOrder();
    }

    private void confirmOrder() {
        showLoadingFragment();
        // Throws IllegalStateException if the cart or masked wallet is missing; otherwise the full
        // wallet comes back to onActivityResult under request code 6.
        requestFullWallet();
    }
}
