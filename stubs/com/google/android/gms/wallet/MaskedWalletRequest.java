/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.wallet), which no registry
 * here serves: the merchant's request for the user's choice of card (the masked wallet).
 */
package com.google.android.gms.wallet;

import java.util.ArrayList;

/**
 * Not Parcelable here, unlike Play services' MaskedWalletRequest, which is a SafeParcelable and so
 * can be written to a Parcel or carried as an Intent extra.
 */
public final class MaskedWalletRequest {

    private String mMerchantName;
    private String mMerchantTransactionId;
    private String mCurrencyCode;
    private String mEstimatedTotalPrice;
    private Cart mCart;
    private boolean mPhoneNumberRequired;
    private boolean mAllowDebitCard = true;
    private boolean mAllowPrepaidCard = true;
    private ArrayList<Integer> mAllowedCardNetworks = new ArrayList<>();
    private PaymentMethodTokenizationParameters mPaymentMethodTokenizationParameters;

    private MaskedWalletRequest() {
    }

    public static Builder newBuilder() {
        return new MaskedWalletRequest().new Builder();
    }

    public int getVersionCode() {
        return 1;
    }

    public String getMerchantName() {
        return mMerchantName;
    }

    public String getMerchantTransactionId() {
        return mMerchantTransactionId;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getEstimatedTotalPrice() {
        return mEstimatedTotalPrice;
    }

    public Cart getCart() {
        return mCart;
    }

    public boolean isPhoneNumberRequired() {
        return mPhoneNumberRequired;
    }

    public boolean allowDebitCard() {
        return mAllowDebitCard;
    }

    public boolean allowPrepaidCard() {
        return mAllowPrepaidCard;
    }

    public ArrayList<Integer> getAllowedCardNetworks() {
        return mAllowedCardNetworks;
    }

    public PaymentMethodTokenizationParameters getPaymentMethodTokenizationParameters() {
        return mPaymentMethodTokenizationParameters;
    }

    public final class Builder {

        public Builder setMerchantName(String merchantName) {
            mMerchantName = merchantName;
            return this;
        }

        public Builder setMerchantTransactionId(String merchantTransactionId) {
            mMerchantTransactionId = merchantTransactionId;
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            mCurrencyCode = currencyCode;
            return this;
        }

        public Builder setEstimatedTotalPrice(String estimatedTotalPrice) {
            mEstimatedTotalPrice = estimatedTotalPrice;
            return this;
        }

        public Builder setCart(Cart cart) {
            mCart = cart;
            return this;
        }

        public Builder setPhoneNumberRequired(boolean phoneNumberRequired) {
            mPhoneNumberRequired = phoneNumberRequired;
            return this;
        }

        public Builder setAllowDebitCard(boolean allowDebitCard) {
            mAllowDebitCard = allowDebitCard;
            return this;
        }

        public Builder setAllowPrepaidCard(boolean allowPrepaidCard) {
            mAllowPrepaidCard = allowPrepaidCard;
            return this;
        }

        public Builder addAllowedCardNetworks(ArrayList<Integer> allowedCardNetworks) {
            mAllowedCardNetworks.addAll(allowedCardNetworks);
            return this;
        }

        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters) {
            mPaymentMethodTokenizationParameters = parameters;
            return this;
        }

        public MaskedWalletRequest build() {
            return MaskedWalletRequest.this;
        }
    }
}
