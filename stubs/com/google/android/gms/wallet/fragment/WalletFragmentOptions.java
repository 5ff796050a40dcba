/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.wallet.fragment), which no
 * registry here serves: how a SupportWalletFragment is made. The stand-in keeps one look, so the
 * environment and theme are only kept.
 */
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentOptions {

    private int mEnvironment;
    private int mTheme;
    private int mMode = WalletFragmentMode.BUY_BUTTON;
    private WalletFragmentStyle mFragmentStyle = new WalletFragmentStyle();

    private WalletFragmentOptions() {
    }

    public static Builder newBuilder() {
        return new WalletFragmentOptions().new Builder();
    }

    int getMode() {
        return mMode;
    }

    WalletFragmentStyle getFragmentStyle() {
        return mFragmentStyle;
    }

    public final class Builder {

        public Builder setEnvironment(int environment) {
            mEnvironment = environment;
            return this;
        }

        public Builder setFragmentStyle(WalletFragmentStyle fragmentStyle) {
            mFragmentStyle = fragmentStyle;
            return this;
        }

        public Builder setTheme(int theme) {
            mTheme = theme;
            return this;
        }

        public Builder setMode(int mode) {
            mMode = mode;
            return this;
        }

        public WalletFragmentOptions build() {
            return WalletFragmentOptions.this;
        }
    }
}
