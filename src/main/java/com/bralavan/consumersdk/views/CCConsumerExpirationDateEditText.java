package com.bralavan.consumersdk.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.bralavan.consumersdk.domain.CCConsumerCardInfo;
import com.bralavan.consumersdk.enums.CCConsumerExpirationDateSeparator;
import com.bralavan.consumersdk.utils.CCConsumerCardUtils;
import com.bralavan.consumersdk.views.payment.components.ConsumerEditText;

public class CCConsumerExpirationDateEditText extends ConsumerEditText {

    private ExpirationDateTextWatcher mExpirationDateTextWatcher;

    public CCConsumerExpirationDateEditText(Context context) {
        super(context);
        init();
    }

    public CCConsumerExpirationDateEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CCConsumerExpirationDateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Sets a listener to detect if the edit text field has text
     *
     * @param listener callback to get signal when there's text in the edit text
     */
    public void setExpirationDateTextChangeListener(CCConsumerUiTextChangeListener listener) {
        mExpirationDateTextWatcher.setTextChangeListener(listener);
    }

    /**
     * Retrieves the expiration date separator that was set, or the default value if
     * no default or custom was set
     */
    public CCConsumerExpirationDateSeparator getCCConsumerExpirationDateSeparator() {
        return mExpirationDateTextWatcher.getSeparator();
    }

    /**
     * Sets the expiration date separator for the edit text view
     */
    public void setCCConsumerExpirationDateSeparator(CCConsumerExpirationDateSeparator separator) {
        // Order matters. The length filter must match the new separator before the text is set
        // again, because setText runs through the filters and the old limit could cut the
        // reformatted date.
        mExpirationDateTextWatcher.setSeparator(separator);
        updateFilters();
        mExpirationDateTextWatcher.reapplyText();
    }

    /**
     * Applies the watcher to the view to dynamically add format expiration date masking
     */
    private void init() {
        // The watcher is created first because updateFilters reads its separator.
        mExpirationDateTextWatcher = new ExpirationDateTextWatcher(this);
        updateFilters();
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    private void updateFilters() {
        // Caps the displayed text at the separator's length. setFilters replaces every filter on
        // the view, not just this one.
        InputFilter filter = new InputFilter.LengthFilter(mExpirationDateTextWatcher.getSeparator().getLength());
        setFilters(new InputFilter[]{filter});
    }

    /**
     * Validates card expiration date
     *
     * @return true if the expiration input date is valid, otherwise false
     */
    public boolean isExpirationDateValid() {
        // Checks the displayed text, separator included, against the format tied to the current
        // separator.
        return CCConsumerCardUtils.validateExpirationDate(getText().toString(), mExpirationDateTextWatcher.getSeparator().getFormat());
    }

    /**
     * Sets the displayed expiration date and the separator on the card instance, without validating them
     *
     * @param cardInfo the credit card instance to set the expiration date on
     */
    public void setExpirationDateOnCardInfo(CCConsumerCardInfo cardInfo) {
        // The separator is passed along with the displayed date so the two stay paired on the card
        // info.
        cardInfo.setExpirationDate(mExpirationDateTextWatcher.getDisplayedText());
        cardInfo.setCCConsumerExpirationDateSeparator(mExpirationDateTextWatcher.getSeparator());
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        // Only the formatting watcher may attach; other watchers are dropped.
        if (watcher instanceof ExpirationDateTextWatcher) {
            super.addTextChangedListener(watcher);
        }
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (watcher instanceof ExpirationDateTextWatcher) {
            super.removeTextChangedListener(watcher);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // Saved without a prefix. Restoring sets the digits as text, and the watcher reformats
        // them with the current separator.
        bundle.putString("raw_string", mExpirationDateTextWatcher.getRawInput().toString());
        bundle.putParcelable("super_instance", super.onSaveInstanceState());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            this.setText(bundle.getString("raw_string"));
            state = bundle.getParcelable("super_instance");
        }
        super.onRestoreInstanceState(state);
    }
}
