/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.wallet.fragment), which no
 * registry here serves: the wallet's fragment that an activity adds to its layout, showing a plain
 * button. In BUY_BUTTON mode a click picks the user's card for the masked wallet request; in
 * SELECTION_DETAILS mode the button shows the masked wallet's card and a click changes it. Either
 * way the answer goes to the holding activity as an activity result under the request code of
 * the init params (see Wallet).
 */
package com.google.android.gms.wallet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

public final class SupportWalletFragment extends Fragment {

    private WalletFragmentOptions mOptions;
    private WalletFragmentInitParams mInitParams;
    private MaskedWallet mMaskedWallet;
    private Button mButton;

    public static SupportWalletFragment newInstance(WalletFragmentOptions options) {
        final SupportWalletFragment fragment = new SupportWalletFragment();
        fragment.mOptions = options;
        return fragment;
    }

    public void initialize(WalletFragmentInitParams initParams) {
        mInitParams = initParams;
        mMaskedWallet = initParams.getMaskedWallet();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final WalletFragmentStyle style = mOptions.getFragmentStyle();
        mButton = new Button(requireContext());
        if (mOptions.getMode() == WalletFragmentMode.BUY_BUTTON) {
            mButton.setText(style.getBuyButtonText() == WalletFragmentStyle.BuyButtonText.LOGO_ONLY
                    ? "Android Pay" : "Buy with Android Pay");
            mButton.setLayoutParams(new ViewGroup.LayoutParams(style.getBuyButtonWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            showMaskedWallet();
            if (style.getMaskedWalletDetailsBackgroundColor() != 0) {
                mButton.setBackgroundColor(style.getMaskedWalletDetailsBackgroundColor());
            }
        }
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent data;
                if (mOptions.getMode() == WalletFragmentMode.BUY_BUTTON) {
                    data = Wallet.Payments.chooseCard(mInitParams.getMaskedWalletRequest());
                } else {
                    data = Wallet.Payments.changeCard(mMaskedWallet);
                    if (data.hasExtra(WalletConstants.EXTRA_MASKED_WALLET)) {
                        mMaskedWallet = data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
                        showMaskedWallet();
                    }
                }
                Wallet.Payments.deliverResult(requireActivity(), mInitParams.getMaskedWalletRequestCode(), data);
            }
        });
        return mButton;
    }

    private void showMaskedWallet() {
        mButton.setText(TextUtils.join("\n", mMaskedWallet.getPaymentDescriptions()) + "\nChange");
    }
}
