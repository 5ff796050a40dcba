package com.bralavan.consumersdk.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.bralavan.consumersdk.domain.CCConsumerCardInfo;
import com.bralavan.consumersdk.enums.CCConsumerCardMaskSpacing;
import com.bralavan.consumersdk.enums.CCConsumerMaskFormat;
import com.bralavan.consumersdk.utils.CCConsumerCardUtils;
import com.bralavan.consumersdk.views.payment.components.ConsumerEditText;

/**
 * A view that applies a mask to user input
 */
public class CCConsumerCreditCardNumberEditText extends ConsumerEditText {

    /**
     * The watcher owns the unmasked digits; the view only shows the masked form, so the card
     * number has to be read through the watcher.
     */
    private CreditCardTextWatcher mCreditCardWatcher;

    public CCConsumerCreditCardNumberEditText(Context context) {
        super(context);
        init();
    }

    public CCConsumerCreditCardNumberEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CCConsumerCreditCardNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    /**
     * Sets a listener to detect if the edit text field has text
     *
     * @param listener callback to get signal when there's text in the text view
     */
    public void setCreditCardTextChangeListener(CCConsumerUiTextChangeListener listener) {
        mCreditCardWatcher.setTextChangeListener(listener);
    }


    /**
     * Retrieve configured mask character
     */
    public char getMaskCharacter() {
        return mCreditCardWatcher.getMaskCharacter();
    }

    /**
     * Set the mask character
     */
    public void setMaskCharacter(char maskCharacter) {
        this.mCreditCardWatcher.setMaskCharacter(maskCharacter);
    }

    /**
     * Retrieves the current mask format
     */
    public CCConsumerMaskFormat getCCConsumerMaskFormat() {
        return mCreditCardWatcher.getMaskFormat();
    }

    /**
     * Set the desired mask format
     */
    public void setCCConsumerMaskFormat(CCConsumerMaskFormat maskFormat) {
        this.mCreditCardWatcher.setMaskFormat(maskFormat);
    }

    public CCConsumerCardMaskSpacing getCCConsumerCardMaskSpacing() {
        return mCreditCardWatcher.getMaskSpacing();
    }

    public void setCCConsumerCardMaskSpacing(CCConsumerCardMaskSpacing consumerCardMaskSpacing) {
        this.mCreditCardWatcher.setMaskSpacing(consumerCardMaskSpacing);
    }

    /**
     * Applies the watcher to the view to dynamically add format credit card masking
     */
    private void init() {
        // The watcher registers itself on this view while it is constructed, which the listener
        // override below lets through.
        mCreditCardWatcher = new CreditCardTextWatcher(this);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * Validates card number
     *
     * @return true if the card number input is valid, otherwise false
     */
    public boolean isCardNumberValid() {
        // Validates the unmasked digits, never the masked text on screen.
        return CCConsumerCardUtils.validateCard(mCreditCardWatcher.getRawInput().toString());
    }

    /**
     * Sets the raw card number on the card instance, without validating it
     *
     * @param cardInfo the credit card instance to set the card number on
     */
    public void setCardNumberOnCardInfo(CCConsumerCardInfo cardInfo) {
        cardInfo.setCardNumber(mCreditCardWatcher.getRawInput().toString());
    }

    /**
     * Watchers other than CreditCardTextWatcher are ignored, so the masking watcher is the only
     * one attached. Callers get change signals through setCreditCardTextChangeListener instead.
     */
    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        if (watcher instanceof CreditCardTextWatcher) {
            super.addTextChangedListener(watcher);
        }
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (watcher instanceof CreditCardTextWatcher) {
            super.removeTextChangedListener(watcher);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The prefix marks the text as restored. The watcher then takes the whole string as raw
        // input instead of treating it as a multi-character insert, and strips the prefix on its
        // next change.
        bundle.putString("raw_string", "si:" + mCreditCardWatcher.getRawInput().toString());
        bundle.putParcelable("super_instance", super.onSaveInstanceState());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            this.setText(bundle.getString("raw_string"));
            // The superclass accepts only the state it produced itself, so the bundle is unwrapped
            // before handing it on.
            state = bundle.getParcelable("super_instance");
        }
        super.onRestoreInstanceState(state);
    }
}
