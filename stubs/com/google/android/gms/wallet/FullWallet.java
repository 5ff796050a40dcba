/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.wallet), which no registry
 * here serves: the chosen card with its payment credentials.
 */
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class FullWallet implements Parcelable {

    public static final Creator<FullWallet> CREATOR = new Creator<FullWallet>() {
        @Override
        public FullWallet createFromParcel(Parcel in) {
            return new FullWallet(in.readString(), in.readString(), in.readString(), in.createStringArray(),
                    in.<PaymentMethodToken>readParcelable(PaymentMethodToken.class.getClassLoader()));
        }

        @Override
        public FullWallet[] newArray(int size) {
            return new FullWallet[size];
        }
    };

    private final String mGoogleTransactionId;
    private final String mMerchantTransactionId;
    private final String mEmail;
    private final String[] mPaymentDescriptions;
    private final PaymentMethodToken mPaymentMethodToken;

    public FullWallet(String googleTransactionId, String merchantTransactionId, String email, String[] paymentDescriptions,
                      PaymentMethodToken paymentMethodToken) {
        mGoogleTransactionId = googleTransactionId;
        mMerchantTransactionId = merchantTransactionId;
        mEmail = email;
        mPaymentDescriptions = paymentDescriptions;
        mPaymentMethodToken = paymentMethodToken;
    }

    public String getGoogleTransactionId() {
        return mGoogleTransactionId;
    }

    public String getMerchantTransactionId() {
        return mMerchantTransactionId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String[] getPaymentDescriptions() {
        return mPaymentDescriptions;
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return mPaymentMethodToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The fields go into the Parcel bare, in declaration order, and CREATOR reads them back in
     * that order. Play services' FullWallet writes a SafeParcelable layout with a header and field
     * ids instead, so the two parcel formats don't match.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGoogleTransactionId);
        dest.writeString(mMerchantTransactionId);
        dest.writeString(mEmail);
        dest.writeStringArray(mPaymentDescriptions);
        dest.writeParcelable(mPaymentMethodToken, flags);
    }
}
