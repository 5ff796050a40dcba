/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.wallet), which no registry
 * here serves. It is a billing service and not rebuilt: the user's wallet is empty, so it answers
 * "not ready to pay", until a test's own call to Payments.setUserWallet gives it the card the
 * user's wallet holds.
 *
 * isReadyToPay answers through the ResultCallback on the main looper. The buy-button and
 * confirmation fragments (SupportWalletFragment) and loadFullWallet answer as activity results:
 * since no Play-services process can send one here, deliverResult posts to the main looper a call
 * of the activity's own onActivityResult (by reflection on android.app.Activity#onActivityResult),
 * with the request code the caller passed. A masked wallet is remembered under its Google
 * transaction id with the request it answered; the full wallet's PaymentMethodToken is
 * {"pan":"<card number>"} encrypted with tokenizer.WalletPayloadCipher for the "publicKey"
 * tokenization parameter of that request.
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tokenizer.WalletPayloadCipher;

public final class Wallet {

    /** Names the wallet to GoogleApiClient.Builder#addApi. */
    public static final Object API = new Object();

    private Wallet() {
    }

    public static final class WalletOptions {

        private final int mEnvironment;

        private WalletOptions(int environment) {
            mEnvironment = environment;
        }

        public static final class Builder {

            private int mEnvironment = WalletConstants.ENVIRONMENT_PRODUCTION;

            public Builder setEnvironment(int environment) {
                mEnvironment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(mEnvironment);
            }
        }
    }

    public static final class Payments {

        private static String sCardNumber;
        private static String sEmail;
        /** The masked wallet requests answered, by the Google transaction id handed out. */
        private static final Map<String, MaskedWalletRequest> sRequests = new HashMap<>();

        private Payments() {
        }

        /**
         * The stand-in's own entry point, for tests: the card and email the user's wallet holds.
         * A null card empties the wallet again (the start: not ready to pay). Either way the
         * masked wallets handed out before are forgotten.
         */
        public static void setUserWallet(String cardNumber, String email) {
            sCardNumber = cardNumber;
            sEmail = email;
            sRequests.clear();
        }

        public static PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client, IsReadyToPayRequest request) {
            return new PendingResult<>(new BooleanResult(Status.SUCCESS, canPay(request.getAllowedCardNetworks())));
        }

        /**
         * Hands the full wallet for request's Google transaction id to the client's activity as
         * the result of requestCode.
         */
        public static void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
            final String googleTransactionId = request.getGoogleTransactionId();
            final MaskedWalletRequest maskedWalletRequest = sRequests.get(googleTransactionId);
            final Intent data = check(maskedWalletRequest);
            if (!data.hasExtra(WalletConstants.EXTRA_ERROR_CODE)) {
                try {
                    final String token = WalletPayloadCipher.encrypt(maskedWalletRequest.getPaymentMethodTokenizationParameters()
                            .getParameters().getString("publicKey"), "{\"pan\":\"" + sCardNumber + "\"}");
                    data.putExtra(WalletConstants.EXTRA_FULL_WALLET, new FullWallet(googleTransactionId,
                            request.getMerchantTransactionId(), sEmail, describeCard(), new PaymentMethodToken(token)));
                } catch (GeneralSecurityException | RuntimeException e) {
                    data.putExtra(WalletConstants.EXTRA_ERROR_CODE, WalletConstants.ERROR_CODE_INVALID_PARAMETERS);
                }
            }
            deliverResult(client.getActivity(), requestCode, data);
        }

        /**
         * The stand-in's own, for the buy button: the user picks the wallet's card for request.
         * @return the result data: a new masked wallet, or an error code
         */
        public static Intent chooseCard(MaskedWalletRequest request) {
            final Intent data = check(request);
            if (!data.hasExtra(WalletConstants.EXTRA_ERROR_CODE)) {
                final String googleTransactionId = UUID.randomUUID().toString();
                sRequests.put(googleTransactionId, request);
                data.putExtra(WalletConstants.EXTRA_MASKED_WALLET, maskedWallet(googleTransactionId, request));
            }
            return data;
        }

        /**
         * The stand-in's own, for the confirmation fragment: the user changes the card of a
         * masked wallet.
         * @return the result data: the masked wallet with the wallet's card now, or an error code
         */
        public static Intent changeCard(MaskedWallet maskedWallet) {
            final MaskedWalletRequest request = sRequests.get(maskedWallet.getGoogleTransactionId());
            final Intent data = check(request);
            if (!data.hasExtra(WalletConstants.EXTRA_ERROR_CODE)) {
                data.putExtra(WalletConstants.EXTRA_MASKED_WALLET, maskedWallet(maskedWallet.getGoogleTransactionId(), request));
            }
            return data;
        }

        /**
         * The stand-in's own: calls activity's onActivityResult on the main looper, with
         * RESULT_OK, or WalletConstants.RESULT_ERROR when data holds an error code.
         */
        public static void deliverResult(final Activity activity, final int requestCode, final Intent data) {
            final int resultCode = data.hasExtra(WalletConstants.EXTRA_ERROR_CODE) ? WalletConstants.RESULT_ERROR : Activity.RESULT_OK;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                                int.class, int.class, Intent.class);
                        onActivityResult.setAccessible(true);
                        onActivityResult.invoke(activity, requestCode, resultCode, data);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        }

        /** Empty result data when the wallet can pay request, else the data with the error code. */
        private static Intent check(MaskedWalletRequest request) {
            final Intent data = new Intent();
            if (request == null) {
                data.putExtra(WalletConstants.EXTRA_ERROR_CODE, WalletConstants.ERROR_CODE_INVALID_PARAMETERS);
            } else if (!canPay(request.getAllowedCardNetworks())) {
                data.putExtra(WalletConstants.EXTRA_ERROR_CODE, WalletConstants.ERROR_CODE_BUYER_ACCOUNT_ERROR);
            }
            return data;
        }

        private static MaskedWallet maskedWallet(String googleTransactionId, MaskedWalletRequest request) {
            return new MaskedWallet(googleTransactionId, request.getMerchantTransactionId(), sEmail, describeCard());
        }

        private static boolean canPay(List<Integer> allowedCardNetworks) {
            return sCardNumber != null && allowedCardNetworks.contains(cardNetwork());
        }

        /** The network of the wallet's card by its leading digits, -1 for none the wallet takes. */
        private static int cardNetwork() {
            if (sCardNumber.matches("4\\d*")) {
                return WalletConstants.CardNetwork.VISA;
            } else if (sCardNumber.matches("3[47]\\d*")) {
                return WalletConstants.CardNetwork.AMEX;
            } else if (sCardNumber.matches("(5[1-5]|2[2-7])\\d*")) {
                return WalletConstants.CardNetwork.MASTERCARD;
            } else if (sCardNumber.matches("(6011|64[4-9]|65)\\d*")) {
                return WalletConstants.CardNetwork.DISCOVER;
            } else if (sCardNumber.matches("35\\d*")) {
                return WalletConstants.CardNetwork.JCB;
            }
            return -1;
        }

        /** The payment descriptions shown for the wallet's card: its last four digits. */
        private static String[] describeCard() {
            return new String[]{"Card ending in " + sCardNumber.substring(sCardNumber.length() - 4)};
        }
    }
}
