/*
 * Holds the process-wide Android Pay settings in one lazily created instance that starts with
 * working defaults and is changed through plain setters. The payment activity reads it as it runs.
 * The allowed card networks feed the readiness request. The test flag picks the test or production
 * wallet environment for the client and both wallet fragments. The two styles dress the buy button
 * and the confirmation fragment. The activity also writes to it, switching test mode off after a
 * failed Play services connection, so screens opened later in the same process use production.
 */
package com.bralavan.consumersdk.androidpay;

import androidx.annotation.NonNull;

import com.bralavan.consumersdk.androidpay.models.CCCurrency;
import com.bralavan.consumersdk.androidpay.utils.CardNetworks;
import com.bralavan.consumersdk.androidpay.utils.WalletHelper;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;

import java.util.ArrayList;

/**
 * Configuration object for creating the UI necessary for handling Android Pay
 * integration with the SDK. It holds the data necessary to build the Android Pay UI
 * and set up the wallet requests.
 */

@SuppressWarnings("SpellCheckingInspection")
public class CCConsumerAndroidPayConfiguration {

    /**
     * Created by the first getInstance call and kept for the rest of the process.
     */
    private static CCConsumerAndroidPayConfiguration sInstance;

    private boolean mTestMode;
    /**
     * Card network codes passed to the readiness check; the list is stored and returned by
     * reference, so editing a list a caller got back changes the configuration.
     */
    private ArrayList<Integer> mAllowedCards;
    private boolean mPhoneNumberRequired;
    /**
     * Defaults to USD; fields with no initializer and no assignment in the constructor start at
     * false or null, so the merchant name and transaction id are null until set.
     */
    private CCCurrency mCCCurrency = CCCurrency.USD;
    private String mMerchantName;
    private WalletFragmentStyle mBuyWithAndroidButtonStyle;
    private WalletFragmentStyle mConfirmationFragmentStyle;
    private boolean mAllowDebitCard;
    private boolean mAllowPrepaidCard;
    private String mMerchantTransactionId;
    private boolean mAndroidPayUiEnabled;

    /**
     * Sets the defaults: test mode on, the default card networks and fragment styles, and debit
     * and prepaid cards allowed.
     */
    private CCConsumerAndroidPayConfiguration() {
        mTestMode = true;
        mAllowedCards = CardNetworks.getDefaultAllowedCards();
        mBuyWithAndroidButtonStyle = WalletHelper.createDefaultBuyButtonStyle();
        mConfirmationFragmentStyle = WalletHelper.createDefaultConfirmationStyle();
        mAllowDebitCard = true;
        mAllowPrepaidCard = true;
    }

    @NonNull
    public static CCConsumerAndroidPayConfiguration getInstance() {
        // Every later call returns the same object, so a setting made anywhere is seen by every
        // reader.
        if (sInstance == null) {
            sInstance = new CCConsumerAndroidPayConfiguration();
        }
        return sInstance;
    }

    public boolean isAndroidPayUiEnabled() {
        return mAndroidPayUiEnabled;
    }

    public void setAndroidPayUiEnabled(boolean androidPayUiEnabled) {
        mAndroidPayUiEnabled = androidPayUiEnabled;
    }

    public String getMerchantTransactionId() {
        return mMerchantTransactionId;
    }

    public void setMerchantTransactionId(String merchantTransactionId) {
        mMerchantTransactionId = merchantTransactionId;
    }

    public boolean isAllowDebitCard() {
        return mAllowDebitCard;
    }

    public void setAllowDebitCard(boolean allowDebitCard) {
        mAllowDebitCard = allowDebitCard;
    }

    public boolean isAllowPrepaidCard() {
        return mAllowPrepaidCard;
    }

    public void setAllowPrepaidCard(boolean allowPrepaidCard) {
        mAllowPrepaidCard = allowPrepaidCard;
    }

    public WalletFragmentStyle getConfirmationFragmentStyle() {
        return mConfirmationFragmentStyle;
    }

    public void setConfirmationFragmentStyle(@NonNull WalletFragmentStyle confirmationFragmentStyle) {
        mConfirmationFragmentStyle = confirmationFragmentStyle;
    }

    @NonNull
    public WalletFragmentStyle getBuyWithAndroidButtonStyle() {
        return mBuyWithAndroidButtonStyle;
    }

    public void setBuyWithAndroidButtonStyle(@NonNull WalletFragmentStyle buyWithAndroidButtonStyle) {
        mBuyWithAndroidButtonStyle = buyWithAndroidButtonStyle;
    }

    public boolean isPhoneNumberRequired() {
        return mPhoneNumberRequired;
    }

    public void setPhoneNumberRequired(boolean phoneNumberRequired) {
        mPhoneNumberRequired = phoneNumberRequired;
    }

    @NonNull
    public ArrayList<Integer> getAllowedCards() {
        return mAllowedCards;
    }

    public void setAllowedCards(@NonNull ArrayList<Integer> allowedCards) {
        mAllowedCards = allowedCards;
    }

    public boolean isTestMode() {
        return mTestMode;
    }

    /**
     * Set the SDK environment according to your build. True for the test environment and False for production.
     *
     * @param testMode The test mode of the environment
     */
    public void setTestMode(boolean testMode) {
        // Read each time a Play services client or wallet fragment is built, so a change affects
        // only ones built afterwards; a connection failure in the payment activity also sets it to
        // false.
        mTestMode = testMode;
    }

    @NonNull
    public String getMerchantName() {
        return mMerchantName;
    }

    /**
     * Set the Merchant name.
     *
     * @param merchantName The name of the merchant
     */
    public void setMerchantName(@NonNull String merchantName) {
        mMerchantName = merchantName;
    }

    @NonNull
    public CCCurrency getCCCurrency() {
        return mCCCurrency;
    }

    public void setCCCurrency(@NonNull CCCurrency CCCurrency) {
        mCCCurrency = CCCurrency;
    }
}
