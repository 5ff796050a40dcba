/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.wallet), which no registry
 * here serves: the payment credentials of a full wallet, as a JSON string encrypted for the
 * merchant's public key.
 */
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class PaymentMethodToken implements Parcelable {

    public static final Creator<PaymentMethodToken> CREATOR = new Creator<PaymentMethodToken>() {
        @Override
        public PaymentMethodToken createFromParcel(Parcel in) {
            return new PaymentMethodToken(in.readString());
        }

        @Override
        public PaymentMethodToken[] newArray(int size) {
            return new PaymentMethodToken[size];
        }
    };

    private final String mToken;

    public PaymentMethodToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mToken);
    }
}
