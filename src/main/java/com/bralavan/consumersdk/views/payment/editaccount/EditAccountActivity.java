/*
 * Lets the user change the expiration date and default flag of an existing stored card account,
 * then sends the update. onCreate restores the account from saved state or the launching intent,
 * shows its masked token, wires the listeners and then loads the current values. Each date edit is
 * mirrored to the card preview and parsed into cardInfo, and the save button is enabled only while
 * the date field reports a valid date. On save, applyFormToAccount copies cardInfo's date and the
 * switch state onto account before it goes through the payment manager's API bridge. The reply
 * either shows an error or closes the screen.
 */
package com.bralavan.consumersdk.views.payment.editaccount;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.bralavan.ccconsumersdk.R;
import com.bralavan.consumersdk.CCConsumerApiBridgeCallbacks;
import com.bralavan.consumersdk.domain.CCConsumerAccount;
import com.bralavan.consumersdk.domain.CCConsumerCardInfo;
import com.bralavan.consumersdk.domain.response.CCConsumerApiBridgeResponse;
import com.bralavan.consumersdk.enums.CCConsumerCardMaskSpacing;
import com.bralavan.consumersdk.enums.CCConsumerExpirationDateSeparator;
import com.bralavan.consumersdk.enums.CCConsumerMaskFormat;
import com.bralavan.consumersdk.utils.CCConsumerCardUtils;
import com.bralavan.consumersdk.utils.SdkLogger;
import com.bralavan.consumersdk.utils.CardIssuerViews;
import com.bralavan.consumersdk.views.CCConsumerExpirationDateEditText;
import com.bralavan.consumersdk.views.payment.PaymentBaseActivity;
import com.bralavan.consumersdk.views.payment.PaymentManager;

public class EditAccountActivity extends PaymentBaseActivity {
    /**
     * Used as the tag for the debug log written when an update is sent.
     */
    private static final String className = EditAccountActivity.class.getName();

    /**
     * Must be set before setupCardMask runs, because onCreate and the later steps dereference it
     * without a null check.
     */
    private CCConsumerAccount account;
    /**
     * Filled by the expiration date listener and read only by applyFormToAccount, so it carries
     * the parsed date from the field to the save path.
     */
    private CCConsumerCardInfo cardInfo;

    private ImageView accessoryCardTypeImage;
    private SwitchCompat defaultSwitch;
    private CCConsumerExpirationDateEditText expirationDateEditText;
    private Button saveButton;
    private RelativeLayout cardLayout;
    private ImageView validExpirationImage;
    private ImageView cardTypeImage;

    /** Card View Fields **/
    private TextView accountNumberView;
    private TextView expirationDateView;
    private TextView cardNumberView;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_account);

        //Restore the account from saved state or take it from the launching intent
        if (savedInstanceState != null) {
            // Saved state is checked first, so a recreated activity reads back the copy written
            // under the same key in onSaveInstanceState rather than the intent's.
            account = savedInstanceState.getParcelable("account_edit_key");
        } else if (getIntent().getParcelableExtra("account_edit_key") != null) {
            account = getIntent().getParcelableExtra("account_edit_key");
        }

        //Initialize our Card Data object
        cardInfo = new CCConsumerCardInfo();

        //Setup our UI
        cardLayout = findViewById(R.id.relative_layout_card);
        cardTypeImage = findViewById(R.id.image_view_card_type);
        accountNumberView = findViewById(R.id.text_view_account_number);
        expirationDateView = findViewById(R.id.text_view_expiration_date);
        saveButton = findViewById(R.id.button_save_account);
        cardNumberView = findViewById(R.id.text_view_card_number);
        accessoryCardTypeImage = findViewById(R.id.image_view_card_type_accessory);
        defaultSwitch = findViewById(R.id.switch_default_card);
        expirationDateEditText = findViewById(R.id.edit_text_expiration_date);
        validExpirationImage = findViewById(R.id.image_view_valid_expiration_date);

        ((Button) findViewById(R.id.button_title)).setText(R.string.edit_account_text);
        ((Button) findViewById(R.id.button_back)).setText(android.R.string.cancel);

        // Runs after the views are found and before loadAccountDetails sets the date text, so a
        // configured separator is already in place when the stored date is shown.
        setupCardMask();

        expirationDateEditText.setExpirationDateTextChangeListener(() -> {
            if (!TextUtils.isEmpty(expirationDateEditText.getText())) {
                expirationDateView.setText(expirationDateEditText.getText());
            } else {
                expirationDateView.setText("");
            }

            // Without this, applyFormToAccount would save whatever date cardInfo held from an
            // earlier edit, or none at all.
            expirationDateEditText.setExpirationDateOnCardInfo(cardInfo);

            CardIssuerViews.setValidationIcon(validExpirationImage, this, expirationDateEditText.isExpirationDateValid());

            updateSaveButton(true);
        });

        //Set change listeners
        defaultSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> updateSaveButton(true));

        // The default account cannot be turned off from here, so the explanation is shown and
        // loadAccountDetails also makes the switch unclickable.
        if (account.isDefaultAccount()) {
            findViewById(R.id.text_view_default_account_explanation).setVisibility(View.VISIBLE);
        }

        saveButton.setOnClickListener(v -> saveAccount());

        findViewById(R.id.button_back).setOnClickListener(v -> finish());

        // Called last, after the listeners are attached; it ends by disabling the save button, so
        // the button starts off even if filling the fields already fired a listener.
        loadAccountDetails();
    }

    /**
     * Save the account being edited.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads, so the account survives recreation.
        outState.putParcelable("account_edit_key", account);
    }

    private void loadAccountDetails() {
        //Update the fields that a customer may edit
        expirationDateEditText.setText(account.getExpirationDate());
        defaultSwitch.setChecked(account.isDefaultAccount());

        if (account.isDefaultAccount()) {
            // This only blocks taps; the switch stays checked, so applyFormToAccount keeps the
            // account as default.
            defaultSwitch.setClickable(false);
        }

        /** Load current fields and card data **/
        CardIssuerViews.setCardBackground(cardLayout, this, account.getAccountType(), false);
        CardIssuerViews.setCardIssuerIcon(cardTypeImage, this, account.getAccountType());
        CardIssuerViews.setCardIssuerColorIcon(accessoryCardTypeImage, this, account.getAccountType());
        // Starts dimmed and disabled without animation; updateSaveButton turns it on only after a
        // date change validates.
        CardIssuerViews.setEnabledAlpha(saveButton, false, false);
        saveButton.setEnabled(false);
    }

    private void applyFormToAccount() {
        // Stores the date without its separator, so the saved form does not depend on which
        // separator the UI configuration chose.
        account.setExpirationDate(cardInfo.getExpirationDateWithoutSeparator());
        account.setDefaultAccount(defaultSwitch.isChecked());
    }

    private void setupCardMask() {
        // Each value stays null when the UI configuration or that entry is missing; a null spacing
        // is passed unchanged to getFormattedCard.
        CCConsumerExpirationDateSeparator expirationDateSeparator = null;
        CCConsumerCardMaskSpacing cardMaskSpacing = null;
        Character maskCharacter = null;

        if (PaymentManager.getInstance().getUiConfiguration() != null) {
            expirationDateSeparator = PaymentManager.getInstance().getUiConfiguration().getCCConsumerExpirationDateSeparator();

            if (expirationDateSeparator != null) {
                expirationDateEditText.setCCConsumerExpirationDateSeparator(expirationDateSeparator);
            }

            if (PaymentManager.getInstance().getUiConfiguration().getCCConsumerCardMaskSpacing() != null) {
                cardMaskSpacing = PaymentManager.getInstance().getUiConfiguration().getCCConsumerCardMaskSpacing();
            }

            if (PaymentManager.getInstance().getUiConfiguration().getMaskCharacter() != null) {
                maskCharacter = PaymentManager.getInstance().getUiConfiguration().getMaskCharacter();
            }
        }

        char mask;

        if (maskCharacter != null) {
            mask = maskCharacter;
        }
        //If not set from configuration we use the default ".", to get the value from string resources
        else {
            mask = getString(R.string.create_account_single_dot_text).charAt(0);
        }

        // With CARD_MASK_LAST_FOUR, only the last four characters of the token are left unmasked;
        // the same string fills both the account row and the card preview.
        String maskCard = CCConsumerCardUtils.getFormattedCard(account.getToken(), mask, CCConsumerMaskFormat.CARD_MASK_LAST_FOUR, cardMaskSpacing);
        accountNumberView.setText(maskCard);
        cardNumberView.setText(maskCard);
    }

    /**
     * Acts only on a change of state: it enables when the date is valid and the button is off, and
     * disables when the button is on and the date is invalid. Repeated calls with no change do
     * nothing, so the alpha animation is not replayed.
     */
    private void updateSaveButton(boolean animate) {
        /** Enable the button **/
        if (expirationDateEditText.isExpirationDateValid() && !saveButton.isEnabled()) {
            CardIssuerViews.setEnabledAlpha(saveButton, true, animate);
            saveButton.setEnabled(true);
        }
        /** Disable the button **/
        else if (saveButton.isEnabled() && !expirationDateEditText.isExpirationDateValid()) {
            CardIssuerViews.setEnabledAlpha(saveButton, false, animate);
            saveButton.setEnabled(false);
        }
    }

    private void saveAccount() {
        // Checked again at click time, so an invalid date never reaches applyFormToAccount or the
        // API.
        if (!expirationDateEditText.isExpirationDateValid()) {
            showErrorDialog(R.string.error,
                            getString(R.string.edit_account_card_invalid_expiration_date_text));

            return;
        }

        // The form is applied before the request, so after an error response account already holds
        // the edited values, and those are what onSaveInstanceState would keep.
        applyFormToAccount();
        showLoadingFragment();

        SdkLogger.logDebug(className, "[Account To Update]::" + account.toString());

        PaymentManager.getInstance().getApiBridge().updateAccount(account, new CCConsumerApiBridgeCallbacks() {
            @Override
            public void onApiResponse(@NonNull final CCConsumerApiBridgeResponse response) {
                // The loading fragment is removed before either outcome, so the error dialog is
                // not shown behind it.
                removeLoadingFragment();

                if (response.getCCConsumerError() != null) {
                    showErrorDialog(R.string.error,
                                    response.getCCConsumerError().getResponseMessage());
                } else {
                    // On success the screen just closes, with no result set for the caller.
                    finish();
                }
            }
        });
    }
}
