package com.bralavan.consumersdk.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.bralavan.consumersdk.domain.CCConsumerCardInfo;
import com.bralavan.consumersdk.views.payment.components.ConsumerEditText;

public class CCConsumerCvvEditText extends ConsumerEditText {

    /**
     * Holds the unmasked code; the view shows one mask character per digit.
     */
    private CvvTextWatcher mCvvTextWatcher;

    public CCConsumerCvvEditText(Context context) {
        super(context);
        init();
    }

    public CCConsumerCvvEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CCConsumerCvvEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Sets a listener to detect if the edit text field has text
     *
     * @param listener callback to get signal when there's text in the edit text
     */
    public void setCvvTextChangeListener(CCConsumerUiTextChangeListener listener) {
        mCvvTextWatcher.setTextChangeListener(listener);
    }

    /**
     * Applies the watcher to the view
     */
    private void init() {
        // The watcher registers itself on this view; the override below admits only CvvTextWatcher
        // instances.
        mCvvTextWatcher = new CvvTextWatcher(this);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * Retrieve configured mask character
     */
    public char getMaskCharacter() {
        return mCvvTextWatcher.getMaskCharacter();
    }

    /**
     * Set the mask character
     */
    public void setMaskCharacter(char maskCharacter) {
        this.mCvvTextWatcher.setMaskCharacter(maskCharacter);
    }

    /**
     * Validates the cvv code
     *
     * @return true if the cvv code input is valid, otherwise false
     */
    public boolean isCvvCodeValid() {
        return mCvvTextWatcher.isCvvValid();
    }

    /**
     * Sets the raw cvv code on the card instance, without validating it
     *
     * @param cardInfo the credit card instance to set the cvv code on
     */
    public void setCvvCodeOnCardInfo(CCConsumerCardInfo cardInfo) {
        cardInfo.setCvv(mCvvTextWatcher.getCvv());
    }

    @Override

    public void addTextChangedListener(TextWatcher watcher) {
        // Watchers of any other type are ignored, so only the masking watcher rewrites the text.
        // Use setCvvTextChangeListener for change signals.
        if (watcher instanceof CvvTextWatcher) {
            super.addTextChangedListener(watcher);
        }
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (watcher instanceof CvvTextWatcher) {
            super.removeTextChangedListener(watcher);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The prefix lets the watcher accept the restored text even though it is longer than its
        // four-character limit, and take it whole as raw input.
        bundle.putString("raw_string", "si:" + mCvvTextWatcher.getCvv());
        bundle.putParcelable("super_instance", super.onSaveInstanceState());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            this.setText(bundle.getString("raw_string"));
            // Unwrapped because the superclass accepts only its own saved state.
            state = bundle.getParcelable("super_instance");
        }
        super.onRestoreInstanceState(state);
    }
}
