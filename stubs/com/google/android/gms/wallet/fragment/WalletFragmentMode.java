/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.wallet.fragment), which no
 * registry here serves: what a SupportWalletFragment shows.
 */
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentMode {

    /** The buy button: the user picks the wallet's card and the fragment hands a masked wallet. */
    public static final int BUY_BUTTON = 1;
    /** The chosen card of a masked wallet, which the user may change. */
    public static final int SELECTION_DETAILS = 2;

    private WalletFragmentMode() {
    }
}
