/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.wallet), which no registry
 * here serves: the merchant's request for the payment credentials of a chosen masked wallet.
 */
package com.google.android.gms.wallet;

/**
 * Not Parcelable here, unlike Play services' FullWalletRequest, which is a SafeParcelable and so
 * can be written to a Parcel or carried as an Intent extra.
 */
public final class FullWalletRequest {

    private String mGoogleTransactionId;
    private String mMerchantTransactionId;
    private Cart mCart;

    private FullWalletRequest() {
    }

    public static Builder newBuilder() {
        return new FullWalletRequest().new Builder();
    }

    public int getVersionCode() {
        return 1;
    }

    public String getGoogleTransactionId() {
        return mGoogleTransactionId;
    }

    public String getMerchantTransactionId() {
        return mMerchantTransactionId;
    }

    public Cart getCart() {
        return mCart;
    }

    public final class Builder {

        public Builder setGoogleTransactionId(String googleTransactionId) {
            mGoogleTransactionId = googleTransactionId;
            return this;
        }

        public Builder setMerchantTransactionId(String merchantTransactionId) {
            mMerchantTransactionId = merchantTransactionId;
            return this;
        }

        public Builder setCart(Cart cart) {
            mCart = cart;
            return this;
        }

        public FullWalletRequest build() {
            return FullWalletRequest.this;
        }
    }
}
