/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.wallet.fragment), which no
 * registry here serves: what a SupportWalletFragment works on, and the request code of the
 * activity result it hands back.
 */
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;

public final class WalletFragmentInitParams {

    private MaskedWalletRequest mMaskedWalletRequest;
    private MaskedWallet mMaskedWallet;
    private int mMaskedWalletRequestCode;

    private WalletFragmentInitParams() {
    }

    public static Builder newBuilder() {
        return new WalletFragmentInitParams().new Builder();
    }

    MaskedWalletRequest getMaskedWalletRequest() {
        return mMaskedWalletRequest;
    }

    MaskedWallet getMaskedWallet() {
        return mMaskedWallet;
    }

    int getMaskedWalletRequestCode() {
        return mMaskedWalletRequestCode;
    }

    public final class Builder {

        public Builder setMaskedWalletRequest(MaskedWalletRequest maskedWalletRequest) {
            mMaskedWalletRequest = maskedWalletRequest;
            return this;
        }

        public Builder setMaskedWallet(MaskedWallet maskedWallet) {
            mMaskedWallet = maskedWallet;
            return this;
        }

        public Builder setMaskedWalletRequestCode(int requestCode) {
            mMaskedWalletRequestCode = requestCode;
            return this;
        }

        /**
         * Returns this object without checks; Play services' build throws IllegalStateException
         * unless exactly one of masked wallet or request is set and the request code is
         * non-negative.
         */
        public WalletFragmentInitParams build() {
            return WalletFragmentInitParams.this;
        }
    }
}
