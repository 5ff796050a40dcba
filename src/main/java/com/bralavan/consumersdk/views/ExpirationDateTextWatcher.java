package com.bralavan.consumersdk.views;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.bralavan.consumersdk.enums.CCConsumerExpirationDateSeparator;
import com.bralavan.consumersdk.utils.SdkLogger;

final class ExpirationDateTextWatcher implements TextWatcher {

    private static final String TAG = ExpirationDateTextWatcher.class.getSimpleName();

    private EditText editText;
    private CCConsumerExpirationDateSeparator separator;
    private CCConsumerUiTextChangeListener textChangeListener;

    /**
     * The displayed text with separators removed. It is rebuilt from the view on every change
     * rather than tracked keystroke by keystroke.
     */
    private StringBuilder rawInput;

    /**
     * Constructor to setup the custom watcher with a target edit text
     *
     * @param target the edit text with this listener
     */
    ExpirationDateTextWatcher(@NonNull EditText target) {
        editText = target;
        editText.addTextChangedListener(this);
        rawInput = new StringBuilder();
        separator = CCConsumerExpirationDateSeparator.SLASH_SHORT;
    }

    @NonNull
    StringBuilder getRawInput() {
        return rawInput;
    }

    /** Retrieves the text that is displayed in the edit text view */
    String getDisplayedText() {
        return editText.getText().toString();
    }

    /**
     * Sets a listener to detect if the edit text field has text
     *
     * @param listener callback to get signal when there's text in the edit text
     */
    void setTextChangeListener(CCConsumerUiTextChangeListener listener) {
        textChangeListener = listener;
    }

    /**
     * Removes all separator characters from the text
     */
    private String stripSeparator(String text) {
        if(!CCConsumerExpirationDateSeparator.NONE.equals(separator)) {
            return text.replaceAll(String.valueOf(separator.getValue()), "");
        }
        return text;
    }

    /**
     * Formats the expiration date input
     *
     * @param expire the expiration date digits to be formatted
     * @return the formatted expiration date
     */
    private String formatExpirationText(String expire) {
        if (expire == null) {
            expire = "";
        }

        if(expire.length() == 2) {
            char first = expire.charAt(0);
            if(first != '0') {
                // A two-digit start above 12 cannot be a month, so a zero is put in front: "45"
                // becomes "045", shown as month 04 and year 5.
                int monthToCheck = Integer.parseInt(expire);
                if(monthToCheck > 12) {
                    expire = "0"+expire;
                }
            }
        }

        // Limits the digits, not counting the separator, to the separator's length.
        if(separator.getLength() < expire.length()) {
            expire = expire.substring(0, separator.getLength());
        }

        String month = expire.length() > 0 ? expire.substring(0, Math.min(2, expire.length())) : "";
        String year = expire.length() > 2 ? expire.substring(2, expire.length()) : "";

        // The separator is added only once the month has two digits, so "1" stays "1" while "12"
        // gets the separator appended.
        if (month.length() == 2) {
            if(!CCConsumerExpirationDateSeparator.NONE.equals(separator)) {
                return month + separator.getValue() + year;
            } else {
                return month + year;
            }
        }
        return month;
    }


    CCConsumerExpirationDateSeparator getSeparator() {
        return separator;
    }

    void setSeparator(CCConsumerExpirationDateSeparator separator) {
        this.separator = separator;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /** Marks the changed region with a span on this watcher */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Marks the changed range with a span keyed on this watcher; setting it again moves it.
        // The end is clamped to start, so a deletion leaves an empty span. Typing at 2 gives
        // [2,3); deleting at 3 gives [3,3).
        editText.getEditableText().setSpan(this, start,
                (start - before + count) < start ? start : (start - before + count), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /** Removes the listener, cleans up the original text, and re-add the listener */
    @Override
    public void afterTextChanged(Editable s) {

        // Preventing an infinite callback loop
        editText.removeTextChangedListener(this);

        // Stripping away the separator
        rawInput = new StringBuilder(stripSeparator(s.toString()));

        String formatted = formatExpirationText(rawInput.toString());

        // When the changed span is empty and the formatted text ends with the separator,
        // drop the separator together with the character before it
        if (s.getSpanStart(this) == s.getSpanEnd(this)) {
            // An empty span means characters were removed. If the formatted text ends with the
            // separator beyond the deleted spot, the separator and the month digit before it are
            // dropped. With a slash, deleting it from "12/" leaves "1" instead of the slash coming
            // straight back, while deleting the year from "12/3" keeps "12/".
            if(formatted.length() > 1 && s.getSpanStart(this) != formatted.length()
                    && !CCConsumerExpirationDateSeparator.NONE.equals(separator) && formatted.charAt(formatted.length() - 1) == separator.getValue()) {
                formatted = formatted.substring(0, formatted.length() - 2);
            }
        }
        // The listener is detached above, so this setText does not come back into
        // afterTextChanged.
        editText.setText(formatted);
        editText.setSelection(editText.getText().length());

        // calling these here just to ensure it gets called anytime the mask is applied with no
        // input in the edit text, so we could handle the case for the hint showing up
        if(TextUtils.isEmpty(s.toString())) {
            // The empty check is on the incoming text, not the formatted result.
            editText.setError(null);

            if (textChangeListener != null) {
                textChangeListener.onTextChanged();
            }
        }

        // signal that the edit text has text to remove the error
        if (textChangeListener != null
                && !TextUtils.isEmpty(s.toString())) {
            textChangeListener.onTextChanged();
        }

        // Re-adding the listener for further text entry
        editText.addTextChangedListener(this);
        SdkLogger.logMasked(TAG, formatted, rawInput.toString());
    }

    /**
     * Re-applies the current text so it gets formatted again, e.g. after the separator changed
     */
    void reapplyText() {
        // Setting the digits again runs the watcher, so they are formatted with the current
        // separator; the displayed text may still hold the previous one.
        editText.setText(rawInput);
    }
}
