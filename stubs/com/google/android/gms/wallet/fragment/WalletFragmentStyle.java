/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.wallet.fragment), which no
 * registry here serves: the look of a SupportWalletFragment's button.
 */
package com.google.android.gms.wallet.fragment;

import android.view.ViewGroup;

public final class WalletFragmentStyle {

    private int mBuyButtonText = BuyButtonText.BUY_WITH;
    private int mBuyButtonWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int mMaskedWalletDetailsBackgroundColor;

    public WalletFragmentStyle setBuyButtonText(int buyButtonText) {
        mBuyButtonText = buyButtonText;
        return this;
    }

    /**
     * @param buyButtonWidth ViewGroup.LayoutParams.MATCH_PARENT, WRAP_CONTENT or pixels
     */
    public WalletFragmentStyle setBuyButtonWidth(int buyButtonWidth) {
        mBuyButtonWidth = buyButtonWidth;
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsBackgroundColor(int color) {
        mMaskedWalletDetailsBackgroundColor = color;
        return this;
    }

    int getBuyButtonText() {
        return mBuyButtonText;
    }

    int getBuyButtonWidth() {
        return mBuyButtonWidth;
    }

    int getMaskedWalletDetailsBackgroundColor() {
        return mMaskedWalletDetailsBackgroundColor;
    }

    public static final class BuyButtonText {

        /** "Buy with Android Pay". */
        public static final int BUY_WITH = 1;
        /** "Android Pay". */
        public static final int LOGO_ONLY = 2;

        private BuyButtonText() {
        }
    }
}
