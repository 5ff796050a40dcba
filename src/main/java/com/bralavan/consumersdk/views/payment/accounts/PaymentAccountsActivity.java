/*
 * Lists the customer's saved payment accounts and returns the one chosen to the caller. The caller
 * must put an API bridge in the launching Intent; onCreate stores it, plus an optional card
 * formatter, in the PaymentManager singleton, which every later account call reads. A tap either
 * returns the account or, in edit mode, opens the edit screen. A long press deletes a non-default
 * account after confirmation. When Android Pay is enabled, base-class callbacks show the buy
 * button, start the confirmation screen and return its token. Results go back on this activity's
 * own Intent through setResult.
 */
package com.bralavan.consumersdk.views.payment.accounts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralavan.ccconsumersdk.R;
import com.bralavan.consumersdk.CCConsumerApiBridge;
import com.bralavan.consumersdk.CCConsumerApiBridgeCallbacks;
import com.bralavan.consumersdk.androidpay.CCConsumerAndroidPayActivity;
import com.bralavan.consumersdk.androidpay.CCConsumerAndroidPayConfiguration;
import com.bralavan.consumersdk.androidpay.CConsumerConfirmationActivity;
import com.bralavan.consumersdk.domain.CCConsumerAccount;
import com.bralavan.consumersdk.domain.response.CCConsumerApiAndroidPayTokenResponse;
import com.bralavan.consumersdk.domain.response.CCConsumerApiBridgeGetAccountsResponse;
import com.bralavan.consumersdk.domain.response.CCConsumerApiBridgeResponse;
import com.bralavan.consumersdk.utils.CardIssuerViews;
import com.bralavan.consumersdk.utils.CurrencyFormatter;
import com.bralavan.consumersdk.views.payment.CCConsumerCardFormatter;
import com.bralavan.consumersdk.views.payment.PaymentManager;
import com.bralavan.consumersdk.views.payment.accounts.adapter.AccountListAdapter;
import com.bralavan.consumersdk.views.payment.createaccount.CreateAccountActivity;
import com.bralavan.consumersdk.views.payment.editaccount.EditAccountActivity;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;

import java.util.ArrayList;

public final class PaymentAccountsActivity extends CCConsumerAndroidPayActivity {

    public static final int PAYMENT_ACTIVITY_REQUEST_CODE = 3;
    /**
     * Extra key under which the selected account is returned to the caller.
     */
    public static final String PAYMENT_ACTIVITY_ACCOUNT_SELECTED = "payment_activity_account_selected";
    /**
     * Extra key for the required bridge; onCreate throws if it is missing.
     */
    public static final String API_BRIDGE_IMPL_KEY = "api_bridge_implementation_key";
    public static final String CARD_FORMAT_OPTIONS_KEY = "card_format_options_key";
    /**
     * Used both to read the token from the confirmation screen's result and to return that token
     * to this screen's caller.
     */
    public static final String ANDROID_PAY_TOKEN_RESPONSE_KEY = "android_pay_token_response_key";

    private AccountListAdapter accountsAdapter;
    /**
     * When true, tapping an account opens the edit screen instead of selecting it. It is saved and
     * restored under "list_edit_mode_key".
     */
    private boolean editMode;
    private TextView notFoundView;
    private Button editButton;
    /**
     * The three Android Pay views are looked up only when isAndroidPayEnabled returns true.
     */
    private LinearLayout androidPayLayout;
    private LinearLayout setupAndroidPayLayout;
    private TextView androidPayTotalView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_accounts);

        // The bridge must be stored before loadAccounts runs, because loadAccounts reads it back
        // from PaymentManager.
        if (getIntent().getParcelableExtra(API_BRIDGE_IMPL_KEY) != null) {
            PaymentManager.getInstance().setApiBridge(getIntent().<CCConsumerApiBridge>getParcelableExtra(API_BRIDGE_IMPL_KEY));

            if (getIntent().getParcelableExtra(CARD_FORMAT_OPTIONS_KEY) != null) {
                PaymentManager.getInstance().setCardFormatter(getIntent().<CCConsumerCardFormatter>getParcelableExtra(CARD_FORMAT_OPTIONS_KEY));
            }

            // Restored before setupViews so the button label and the adapter start in the saved
            // mode.
            if (savedInstanceState != null) {
                editMode = savedInstanceState.getBoolean("list_edit_mode_key");
            }

            if(isAndroidPayEnabled()) {
                setupAndroidPayViews();
            }
            setupViews();
            loadAccounts();
        } else {
            throw new IllegalArgumentException(CCConsumerApiBridge.class.getSimpleName() + " implementer object must be provided");
        }
    }

    private void setupViews() {
        ((Button) findViewById(R.id.button_title)).setText(R.string.accounts_text);

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.button_add_new_card).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openCreateAccount();
            }
        });

        editButton = findViewById(R.id.button_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(!editMode);
            }
        });

        editButton = findViewById(R.id.button_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(!editMode);
            }
        });
        // Sets the label to match a mode restored from saved state.
        updateEditButton(editMode);

        RecyclerView recyclerView = findViewById(R.id.recycler_view_accounts);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        notFoundView = findViewById(R.id.textview_not_found_message);

        // The adapter receives the current mode. A normal tap puts the account on this activity's
        // Intent and returns it with RESULT_OK.
        accountsAdapter = new AccountListAdapter(new AccountListAdapter.AccountActionListener() {

            @Override
            public void onAccountClicked(final CCConsumerAccount account) {
                if (!editMode) {
                    getIntent().putExtra(PAYMENT_ACTIVITY_ACCOUNT_SELECTED, account);
                    setResult(RESULT_OK, getIntent());
                    finish();
                } else {
                    openEditAccount(account);
                }
            }

        @Override
        public void onAccountLongClicked(final CCConsumerAccount account) {
            // The default account cannot be deleted from this list.
            if (!account.isDefaultAccount()) {
                confirmDelete(account);
            }
        }
    }, editMode);

        recyclerView.setAdapter(accountsAdapter);

    }

    private void updateEditButton(final boolean editMode) {
        if (editMode) {
            editButton.setText(android.R.string.cancel);
        } else {
            editButton.setText(R.string.accounts_edit_text);
        }
    }

    /**
     * The field is read back from the adapter rather than taken from the argument, so editMode
     * always matches what the list actually shows.
     */
    private void setEditMode(final boolean editMode) {
        accountsAdapter.setShowArrows(editMode);
        this.editMode = accountsAdapter.isShowArrows();
        updateEditButton(this.editMode);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("list_edit_mode_key", editMode);
    }

    private void loadAccounts() {
        // Success responses are cast to CCConsumerApiBridgeGetAccountsResponse, so the bridge must
        // return that type whenever no error is set.
        PaymentManager.getInstance().getApiBridge().getAccounts(new CCConsumerApiBridgeCallbacks() {

            @Override
            public void onApiResponse(@NonNull CCConsumerApiBridgeResponse response) {
                if (response.getCCConsumerError() != null) {
                    showErrorDialog(R.string.error, response.getCCConsumerError().getResponseMessage());
                } else {
                    showAccounts(((CCConsumerApiBridgeGetAccountsResponse) response).getCCConsumerAccounts());
                }
            }
        });
    }

    private void deleteAccount(final CCConsumerAccount account) {
        // The loading dialog is removed first in the callback, whether or not the delete failed.
        showLoadingFragment();
        PaymentManager.getInstance().getApiBridge().deleteCustomerAccount(account, new CCConsumerApiBridgeCallbacks() {

            @Override
            public void onApiResponse(@NonNull CCConsumerApiBridgeResponse response) {
                PaymentAccountsActivity.this.removeLoadingFragment();
                if (response.getCCConsumerError() != null) {
                    showErrorDialog(R.string.error, response.getCCConsumerError().getResponseMessage());
                } else {
                    // Removes the row locally without refetching. When the last row goes, the
                    // screen leaves edit mode, shows the empty message and hides the edit button,
                    // since there is nothing left to edit.
                    accountsAdapter.removeAccount(account);

                    if (accountsAdapter.getItemCount() == 0) {
                        setEditMode(false);
                        showEmptyMessage(true);
                        editButton.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * An empty list shows the message and hides the edit button. Otherwise the adapter is cleared
     * before the accounts are added, so a reload after create or edit does not duplicate rows.
     */
    private void showAccounts(final ArrayList<CCConsumerAccount> accounts) {
        if (accounts.isEmpty()) {
            showEmptyMessage(true);
            editButton.setVisibility(View.GONE);
        } else {
            showEmptyMessage(false);

            if (accountsAdapter != null) {
                accountsAdapter.clearAccounts();
                accountsAdapter.addAccounts(accounts);
            }

            editButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades the message in or out through CardIssuerViews.animateAlpha with a duration argument of
     * 100.
     */
    private void showEmptyMessage(final boolean visible) {
        if (visible) {
            CardIssuerViews.animateAlpha(notFoundView, 1.0F, 100);
        } else {
            CardIssuerViews.animateAlpha(notFoundView, 0.0F, 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from create (10) or edit (2) account screens
        if (requestCode == 10 || requestCode == 2) {
            resetAndReloadAccounts();
        }
        // Returning from the Android Pay confirmation screen
        if (requestCode == 5 && data != null && data.hasExtra(ANDROID_PAY_TOKEN_RESPONSE_KEY)) {
            // Clears the merchant transaction id before finishing, then returns the token to this
            // screen's caller under the same key.
            CCConsumerAndroidPayConfiguration.getInstance().setMerchantTransactionId(null);
            getIntent().putExtra(ANDROID_PAY_TOKEN_RESPONSE_KEY, data.<CCConsumerApiAndroidPayTokenResponse>getParcelableExtra(ANDROID_PAY_TOKEN_RESPONSE_KEY));
            setResult(RESULT_OK, getIntent());
            finish();
        }
        // Closes any loading dialog and reports the Android Pay communication error string.
        if (requestCode == 1) {
            removeLoadingFragment();
            showErrorDialog(R.string.error, getString(R.string.confirmation_activity_android_pay_comm_error));
        }
    }

    /**
     * Leaves edit mode before refetching, so the reloaded list shows no arrows.
     */
    private void resetAndReloadAccounts() {
        accountsAdapter.setShowArrows(false);
        editMode = false;
        updateEditButton(editMode);
        loadAccounts();
    }

    /**
     * Not cancelable, so only OK or Cancel dismisses it; only OK triggers deleteAccount.
     */
    private void confirmDelete(final CCConsumerAccount account) {
        new AlertDialog.Builder(this).setTitle(R.string.accounts_confirm_delete_text)
        .setMessage(R.string.accounts_delete_account_text).setCancelable(false)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteAccount(account);
            }
        })
        .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void openCreateAccount() {
        final Intent intent = new Intent(this, CreateAccountActivity.class);
        // Request code 10 is matched in onActivityResult to reload the list when the screen
        // returns.
        startActivityForResult(intent, 10);
    }

    private void openEditAccount(final CCConsumerAccount account) {
        final Intent intent = new Intent(this, EditAccountActivity.class);
        // The account is passed under "account_edit_key"; request code 2 triggers a reload on
        // return.
        intent.putExtra("account_edit_key", account);
        startActivityForResult(intent, 2);
    }

    private void setupAndroidPayViews() {
        androidPayLayout = findViewById(R.id.linear_layout_android_pay);
        setupAndroidPayLayout = findViewById(R.id.linear_layout_setup_android_pay);
        androidPayTotalView = findViewById(R.id.text_view_android_pay_total);
    }

    @Override
    protected void onBuyButtonFragmentReady(@NonNull SupportWalletFragment supportWalletFragment) {
        // This may run after the activity state has been saved, where a plain commit throws
        // IllegalStateException; a screen recreated from that state adds the button anew.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout_android_pay_buy_button, supportWalletFragment).commitAllowingStateLoss();
    }

    @Override
    protected void onWalletReady() {
        final Intent intent = new Intent(this, CConsumerConfirmationActivity.class);
        // maskedWallet and cart are inherited fields. Request code 5 routes the confirmation
        // result back through onActivityResult.
        intent.putExtra("wallet_key", maskedWallet);
        intent.putExtra(ANDROID_PAY_TOTAL_AMOUNT_KEY, cart);
        startActivityForResult(intent, 5);
    }

    @Override
    protected void onReadinessChecked(boolean useAndroidPay) {
        // When Android Pay can be used, shows the formatted cart total and hides the setup prompt;
        // otherwise the reverse.
        if (useAndroidPay) {
            androidPayTotalView.setText(CurrencyFormatter.formatCurrency(cart.getTotalPrice()));
            androidPayLayout.setVisibility(View.VISIBLE);
            setupAndroidPayLayout.setVisibility(View.GONE);
        } else {
            androidPayLayout.setVisibility(View.GONE);
            setupAndroidPayLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isAndroidPayEnabled() {
        return CCConsumerAndroidPayConfiguration.getInstance().isAndroidPayUiEnabled();
    }

}
