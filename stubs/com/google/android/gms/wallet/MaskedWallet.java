/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.wallet), which no registry
 * here serves: the user's choice of card, without its credentials.
 */
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class MaskedWallet implements Parcelable {

    public static final Creator<MaskedWallet> CREATOR = new Creator<MaskedWallet>() {
        @Override
        public MaskedWallet createFromParcel(Parcel in) {
            return new MaskedWallet(in.readString(), in.readString(), in.readString(), in.createStringArray());
        }

        @Override
        public MaskedWallet[] newArray(int size) {
            return new MaskedWallet[size];
        }
    };

    private final String mGoogleTransactionId;
    private final String mMerchantTransactionId;
    private final String mEmail;
    private final String[] mPaymentDescriptions;

    public MaskedWallet(String googleTransactionId, String merchantTransactionId, String email, String[] paymentDescriptions) {
        mGoogleTransactionId = googleTransactionId;
        mMerchantTransactionId = merchantTransactionId;
        mEmail = email;
        mPaymentDescriptions = paymentDescriptions;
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

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The fields are written bare, in the order CREATOR reads them. Play services' MaskedWallet
     * writes a SafeParcelable layout with a header and field ids instead, so the two parcel
     * formats don't match.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGoogleTransactionId);
        dest.writeString(mMerchantTransactionId);
        dest.writeString(mEmail);
        dest.writeStringArray(mPaymentDescriptions);
    }
}
