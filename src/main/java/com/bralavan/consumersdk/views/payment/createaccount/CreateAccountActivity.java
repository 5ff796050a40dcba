/*
 * A screen where a user adds a payment card, either by typing it or by swiping it on a card
 * reader. The typed number and expiry fill a shared CCConsumerCardInfo and are mirrored onto a
 * card preview. The create button is enabled only while both are valid; pressing it turns the card
 * info into an account, copies in the form's contact details, and saves the account to the
 * customer. Once the RECORD_AUDIO permission is granted, a swiper controller is set up whose token
 * callback takes the same copy-and-save path. A successful save finishes the activity; errors show
 * a dialog and keep the screen open.
 */
package com.bralavan.consumersdk.views.payment.createaccount;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bralavan.ccconsumersdk.R;
import com.bralavan.consumersdk.CCConsumer;
import com.bralavan.consumersdk.CCConsumerApiBridgeCallbacks;
import com.bralavan.consumersdk.CCConsumerTokenCallback;
import com.bralavan.consumersdk.domain.CCConsumerAccount;
import com.bralavan.consumersdk.domain.CCConsumerCardInfo;
import com.bralavan.consumersdk.domain.CCConsumerError;
import com.bralavan.consumersdk.domain.response.CCConsumerApiBridgeResponse;
import com.bralavan.consumersdk.enums.CCConsumerCardIssuer;
import com.bralavan.consumersdk.enums.CCConsumerExpirationDateSeparator;
import com.bralavan.consumersdk.enums.CCConsumerMaskFormat;
import com.bralavan.consumersdk.swiper.CCSwiperControllerFactory;
import com.bralavan.consumersdk.swiper.SwiperController;
import com.bralavan.consumersdk.swiper.SwiperControllerListener;
import com.bralavan.consumersdk.swiper.enums.BatteryState;
import com.bralavan.consumersdk.swiper.enums.SwiperError;
import com.bralavan.consumersdk.swiper.enums.SwiperType;
import com.bralavan.consumersdk.utils.CardIssuerViews;
import com.bralavan.consumersdk.utils.SdkLogger;
import com.bralavan.consumersdk.views.CCConsumerCreditCardNumberEditText;
import com.bralavan.consumersdk.views.CCConsumerExpirationDateEditText;
import com.bralavan.consumersdk.views.CCConsumerUiTextChangeListener;
import com.bralavan.consumersdk.views.payment.PaymentBaseActivity;
import com.bralavan.consumersdk.views.payment.PaymentManager;

public class CreateAccountActivity extends PaymentBaseActivity {

    private static final String TAG = CreateAccountActivity.class.getName();

    //views
    private RelativeLayout swipeCardLayout;
    private RelativeLayout cardLayout;
    private ImageView cardTypeImage;
    private TextView accountNumberText;
    private TextView expirationDateText;
    private CCConsumerCreditCardNumberEditText cardNumberEditText;
    private ImageView validCardNumberImage;
    private ImageView cardTypeAccessoryImage;
    private CCConsumerExpirationDateEditText expirationDateEditText;
    private ImageView validExpirationDateImage;
    private Button createAccountButton;
    private EditText zipEditText;
    //other fields
    private CCConsumerCardInfo cardInfo;
    /**
     * Bundle key for keeping selectedIssuer across activity recreation.
     */
    private final String accountTypeKey = "account_type_selected";
    //card type
    private CCConsumerCardIssuer selectedIssuer;
    //swiper controller
    private SwiperController swiperController;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_account);

        // selectedIssuer records which issuer the preview was last drawn for; a fresh screen
        // starts at ISSUER_OTHER, so the preview is first redrawn when cardInfo reports a
        // different issuer.
        if (savedInstanceState != null) {
            selectedIssuer = (CCConsumerCardIssuer) savedInstanceState
                    .getSerializable(accountTypeKey);
        } else {
            selectedIssuer = CCConsumerCardIssuer.ISSUER_OTHER;
        }

        // The single card-info object that both text listeners fill and generateAccount sends.
        cardInfo = new CCConsumerCardInfo();

        //set up views
        swipeCardLayout = findViewById(R.id.relative_layout_swipe_card);
        cardLayout = findViewById(R.id.relative_layout_card);
        cardTypeImage = findViewById(R.id.image_view_card_type);
        accountNumberText = findViewById(R.id.text_view_account_number);
        expirationDateText = findViewById(R.id.text_view_expiration_date);
        createAccountButton = findViewById(R.id.button_create_account);
        zipEditText = findViewById(R.id.edit_text_zip);
        cardNumberEditText = findViewById(R.id.edit_text_card_number);
        validCardNumberImage = findViewById(R.id.image_view_valid_card_number);
        cardTypeAccessoryImage = findViewById(R.id.image_view_card_type_accessory);
        expirationDateEditText = findViewById(R.id.edit_text_expiration_date);
        validExpirationDateImage = findViewById(R.id.image_view_valid_expiration_date);

        // mask settings
        configureMasks();

        // The number is copied into cardInfo first because updateCardTypeUi reads the issuer from
        // cardInfo; the preview text, validity icon and button state then follow the field.
        cardNumberEditText.setCreditCardTextChangeListener(new CCConsumerUiTextChangeListener() {
            @Override
            public void onTextChanged() {
                cardNumberEditText.setCardNumberOnCardInfo(cardInfo);

                if (!TextUtils.isEmpty(cardNumberEditText.getText())) {
                    accountNumberText.setText(cardNumberEditText.getText());
                } else {
                    accountNumberText.setText("");
                }

                updateCardTypeUi();
                updateValidationIcon(validCardNumberImage, cardNumberEditText.isCardNumberValid());
                updateCreateButton();
            }
        });

        // Mirrors the expiry into the preview and into cardInfo, then rechecks whether the form
        // can be submitted.
        expirationDateEditText.setExpirationDateTextChangeListener(new CCConsumerUiTextChangeListener() {
            @Override
            public void onTextChanged() {
                if (!TextUtils.isEmpty(expirationDateEditText.getText())) {
                    expirationDateText.setText(expirationDateEditText.getText());
                } else {
                    expirationDateText.setText("");
                }
                expirationDateEditText.setExpirationDateOnCardInfo(cardInfo);
                updateValidationIcon(validExpirationDateImage, expirationDateEditText.isExpirationDateValid());
                updateCreateButton();
            }
        });

        Button buttonTitle = findViewById(R.id.button_title);
        buttonTitle.setText(R.string.create_account_text);

        View backButton = findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank zip leaves cardInfo's postal code untouched instead of setting an empty
                // one.
                if (!TextUtils.isEmpty(zipEditText.getText()))
                    cardInfo.setPostalCode(zipEditText.getText().toString());
                generateAccount();
            }
        });

        // Brings the button in line with the still-empty fields, disabling it if the layout left
        // it enabled.
        updateCreateButton();
        // The swiper is only set up once audio permission is confirmed; if a request is needed,
        // the answer comes back in onRequestPermissionsResult.
        requestSwiperPermission();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(accountTypeKey, selectedIssuer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller exists only if the permission was granted, hence the null check before
        // releasing it.
        if (swiperController != null) {
            swiperController.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1 matches the one sent by requestSwiperPermission; a denial leaves the
        // swiper unset and only typed entry works.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initSwiper();
            }
        }
    }

    /**
     * Its callbacks show the swipe prompt while the reader waits for a card, hide it on
     * disconnect, and open the loading dialog when token generation starts.
     */
    private void initSwiper() {
        // initialize the swiper controller with your activity as the context
        swiperController = new CCSwiperControllerFactory().create(this, SwiperType.BBPosDevice, new SwiperControllerListener() {
            @Override
            public void onTokenGenerated(CCConsumerAccount account, CCConsumerError error) {
                // Closes the loading dialog opened in onStartTokenGeneration on both outcomes.
                removeLoadingFragment();
                if (error != null) {
                    showErrorDialog(R.string.error, error.getResponseMessage());
                } else {
                    // The form's details go with a swiped card as with a typed one; the name read
                    // from the card stays when none was typed.
                    final String cardholderName = account.getName();
                    populateAccountDetails(account);
                    if (TextUtils.isEmpty(account.getName()))
                        account.setName(cardholderName);
                    if (!TextUtils.isEmpty(zipEditText.getText()))
                        account.setPostalCode(zipEditText.getText().toString());
                    saveAccount(account);
                }
            }

            @Override
            public void onError(SwiperError swiperError) {
                // Reader errors are only logged; they neither close the screen nor show a dialog.
                Log.d(TAG, swiperError.toString());
            }

            @Override
            public void onSwiperReadyForCard() {
                swipeCardLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSwiperConnected() {

            }

            @Override
            public void onSwiperDisconnected() {
                swipeCardLayout.setVisibility(View.GONE);
            }

            @Override
            public void onBatteryState(BatteryState batteryState) {
                Log.d(TAG, batteryState.toString());
            }

            @Override
            public void onStartTokenGeneration() {
                showLoadingFragment();
            }
        });
    }

    private void requestSwiperPermission() {
        // check audio permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        } else {
            initSwiper();
        }
    }


    /**
     * Sends the account to the API bridge; success closes the screen, while an error shows a
     * dialog and leaves the form as it is.
     */
    private void saveAccount(CCConsumerAccount account) {
        SdkLogger.logDebug(TAG, "[Account To Save]::" + account.toString());
        PaymentManager.getInstance().getApiBridge().saveAccountToCustomer(account, new CCConsumerApiBridgeCallbacks() {
            @Override
            public void onApiResponse(@NonNull CCConsumerApiBridgeResponse response) {
                if (response.getCCConsumerError() != null) {
                    showErrorDialog(R.string.error, response.getCCConsumerError().getResponseMessage());
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Overwrites name, email, phone, street, city and region with the form text, storing empty
     * strings for blank fields; the postal code is not set here, as callers copy it from the zip
     * field.
     */
    private void populateAccountDetails(CCConsumerAccount ccConsumerAccount) {
        EditText nameEditText = findViewById(R.id.edit_text_name);
        ccConsumerAccount.setName(nameEditText.getText().toString());

        EditText emailEditText = findViewById(R.id.edit_text_email);
        ccConsumerAccount.setEmail(emailEditText.getText().toString());

        EditText phoneEditText = findViewById(R.id.edit_text_phone);
        ccConsumerAccount.setPhone(phoneEditText.getText().toString());

        EditText streetEditText = findViewById(R.id.edit_text_street);
        ccConsumerAccount.setAddress(streetEditText.getText().toString());

        EditText cityEditText = findViewById(R.id.edit_text_city);
        ccConsumerAccount.setCity(cityEditText.getText().toString());

        EditText stateEditText = findViewById(R.id.edit_text_state);
        ccConsumerAccount.setRegion(stateEditText.getText().toString());
    }

    private void updateValidationIcon(ImageView imageView, boolean isValid) {
        CardIssuerViews.setValidationIcon(imageView, this, isValid);
    }

    /**
     * Acts only on a transition: it enables when both fields are valid and the button is off, and
     * disables when either is invalid and the button is on; otherwise it leaves the button alone,
     * so the alpha change isn't repeated on each keystroke.
     */
    private void updateCreateButton() {
        if (cardNumberEditText.isCardNumberValid() && expirationDateEditText.isExpirationDateValid() && !createAccountButton.isEnabled()) {
            CardIssuerViews.setEnabledAlpha(createAccountButton, true, true);
            createAccountButton.setEnabled(true);
        } else if (createAccountButton.isEnabled() && (!cardNumberEditText.isCardNumberValid() || !expirationDateEditText.isExpirationDateValid())) {
            CardIssuerViews.setEnabledAlpha(createAccountButton, false, true);
            createAccountButton.setEnabled(false);
        }
    }

    /**
     * Example: if selectedIssuer is ISSUER_OTHER and cardInfo now reports ISSUER_VISA, the
     * background and both icons switch once; later keystrokes still reporting ISSUER_VISA change
     * nothing.
     */
    private void updateCardTypeUi() {
        if (!selectedIssuer.equals(cardInfo.getAccountType())) {
            CardIssuerViews.setCardBackground(cardLayout, this, cardInfo.getAccountType(), true);
            selectedIssuer = cardInfo.getAccountType();
            CardIssuerViews.setCardIssuerIcon(cardTypeImage, this, cardInfo.getAccountType());
            CardIssuerViews.setCardIssuerColorIcon(cardTypeAccessoryImage, this, cardInfo.getAccountType());
        }
    }

    /**
     * Starts with the first character of a string resource as the mask character and no format or
     * separator, then takes each value the UI configuration supplies; the mask character is always
     * applied, while an unset format or separator leaves the edit text's own setting.
     */
    private void configureMasks() {
        // mask settings
        char maskCharacter = getString(R.string.create_account_single_dot_text).charAt(0);
        CCConsumerMaskFormat maskFormat = null;
        CCConsumerExpirationDateSeparator expirationDateSeparator = null;
        if (PaymentManager.getInstance().getUiConfiguration() != null) {
            if (PaymentManager.getInstance().getUiConfiguration().getMaskCharacter() != null) {
                maskCharacter = PaymentManager.getInstance().getUiConfiguration().getMaskCharacter();
            }
            if (PaymentManager.getInstance().getUiConfiguration().getCCConsumerMaskFormat() != null) {
                maskFormat = PaymentManager.getInstance().getUiConfiguration().getCCConsumerMaskFormat();
            }
            if (PaymentManager.getInstance().getUiConfiguration().getCCConsumerExpirationDateSeparator() != null) {
                expirationDateSeparator = PaymentManager.getInstance().getUiConfiguration().getCCConsumerExpirationDateSeparator();
            }
        }
        cardNumberEditText.setMaskCharacter(maskCharacter);
        if (maskFormat != null) {
            cardNumberEditText.setCCConsumerMaskFormat(maskFormat);
        }
        if (expirationDateSeparator != null) {
            expirationDateEditText.setCCConsumerExpirationDateSeparator(expirationDateSeparator);
        }
    }

    /**
     * Opens the loading dialog, then asks the API to turn cardInfo into an account; on success the
     * form details are copied in and the account is saved, and the dialog is closed on either
     * outcome.
     */
    private void generateAccount() {
        showLoadingFragment();
        CCConsumer.getInstance().getApi().generateAccountForCard(cardInfo, new CCConsumerTokenCallback() {
            @Override
            public void onCCConsumerTokenResponseError(@NonNull CCConsumerError error) {
                removeLoadingFragment();
                showErrorDialog(R.string.error, error.getResponseMessage());
            }

            @Override
            public void onCCConsumerTokenResponse(@NonNull CCConsumerAccount ccConsumerAccount) {
                populateAccountDetails(ccConsumerAccount);
                removeLoadingFragment();
                saveAccount(ccConsumerAccount);
            }
        });
    }
}
