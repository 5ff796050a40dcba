package com.bralavan.consumersdk.views;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.annotation.NonNull;

import com.bralavan.consumersdk.enums.CCConsumerCardMaskSpacing;
import com.bralavan.consumersdk.enums.CCConsumerMaskFormat;
import com.bralavan.consumersdk.utils.CCConsumerCardUtils;
import com.bralavan.consumersdk.utils.SdkLogger;

/** Adds a mask to a credit card number */
final class CreditCardTextWatcher implements TextWatcher {

    private static final String TAG = CreditCardTextWatcher.class.getSimpleName();

    private CCConsumerCreditCardNumberEditText editText;
    private char maskCharacter;
    private CCConsumerMaskFormat maskFormat;
    private CCConsumerCardMaskSpacing maskSpacing;
    private CCConsumerUiTextChangeListener textChangeListener;

    /**
     * The digits as typed, without mask or spacing. The display is rebuilt from this on every
     * change, so it is the only source of the card number.
     */
    private StringBuilder rawInput;

    /**
     * Constructor to setup the custom watcher with a target edit text
     *
     * @param target the text view with this listener
     */
    CreditCardTextWatcher(@NonNull CCConsumerCreditCardNumberEditText target) {
        editText = target;
        rawInput = new StringBuilder();
        maskCharacter = '*';
        maskFormat = CCConsumerMaskFormat.FIRST_LAST_FOUR;
        maskSpacing = CCConsumerCardMaskSpacing.CARD_MASK_SPACING_EVERY_FOUR;
        editText.addTextChangedListener(this);
    }

    public CCConsumerCardMaskSpacing getMaskSpacing() {
        return maskSpacing;
    }

    public void setMaskSpacing(CCConsumerCardMaskSpacing maskSpacing) {
        this.maskSpacing = maskSpacing;
        // Reformats only when there are digits, so an empty field is not rewritten and no change
        // is signalled.
        if(!TextUtils.isEmpty(rawInput)) {
            applyMask();
        }
    }

    /**
     * Sets a listener to detect if the edit text field has text
     *
     * @param listener callback to get signal when there's text in the edit text
     */
    void setTextChangeListener(CCConsumerUiTextChangeListener listener) {
        textChangeListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /** Keeps track of the input value changes while applying the mask */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Once the digits reach the brand's maximum, only growing or same-length edits are
        // blocked; deletions always pass. A result of -1 means no limit. For example, with a
        // maximum of 16 and 16 digits held, a 17th keystroke is ignored and applyMask redraws the
        // 16.
        boolean hasCardReachedMaximumLengthForTheCardBrand =
                (count >= before && !TextUtils.isEmpty(rawInput) &&
                        CCConsumerCardUtils.consumerMaxCardLengthForCardNumber(rawInput.toString()) != -1 && rawInput.length() >=
                        CCConsumerCardUtils.consumerMaxCardLengthForCardNumber(rawInput.toString()));
        if (!hasCardReachedMaximumLengthForTheCardBrand) {
            // Text restored from saved state arrives with the si: prefix. The prefix is stripped
            // here, and the edit of this call is not applied.
            if(!TextUtils.isEmpty(rawInput) && rawInput.toString().contains("si:")) {
                rawInput = new StringBuilder(rawInput.subSequence("si:".length(), rawInput.length()));
            } else if (count > before) {
                String input = s.subSequence(start, start + count).toString();

                /**
                 * When the count parameter is 1 then it means a character was appended to the raw
                 * input
                 *
                 *      -> It is important to differntiate between an append right now in the raw string
                 *      vs an insertion, insertions might require more computation
                 */
                if(count == 1) {
                    // Appending is correct only because applyMask always puts the cursor at the
                    // end, so a single typed character can only land there.
                    rawInput.append(input);
                } else {
                    // Multi-character inserts without the restore prefix leave the digits
                    // unchanged, and the mask redraw wipes them from the display.
                    StringBuilder wholeText = new StringBuilder(s);
                    // Only take over the whole text when it carries the restore prefix
                    if(wholeText.toString().contains("si:")) {
                        rawInput = wholeText;
                    }
                }
            } else if (count < before) {
                // Check if a single character was deleted meaning the delete button was pressed
                if(before - count == 1) {
                    // delete a single character from raw input
                    rawInput.delete(rawInput.length() - 1, rawInput.length());
                } else {
                    // If all text was deleted, reset the raw input
                    if(TextUtils.isEmpty(s)) {
                        // Only a full clear resets. Other multi-character deletions keep the
                        // digits, and the redraw puts them back on screen.
                        rawInput = new StringBuilder();
                    }
                }
            }
        }
        // Runs even when the edit was ignored, so the display always reflects rawInput rather than
        // what was typed.
        applyMask();
        SdkLogger.logMasked(TAG+" [CC Num]::", rawInput.toString(), editText.getText().toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Retrieve the raw number with no masking throughout the user entry process
     */
    @NonNull
    StringBuilder getRawInput() {
        return rawInput;
    }

    /** Gets the configured mask character */
    char getMaskCharacter() {
        return maskCharacter;
    }

    /** Sets the mask character */
    void setMaskCharacter(char maskCharacter) {
        this.maskCharacter = maskCharacter;
        if(!TextUtils.isEmpty(rawInput)) {
            applyMask();
        }
    }

    /** Retrieves the current mask format */
    CCConsumerMaskFormat getMaskFormat() {
        return maskFormat;
    }

    /** Sets the mask format */
    void setMaskFormat(CCConsumerMaskFormat maskFormat) {
        this.maskFormat = maskFormat;
        if(!TextUtils.isEmpty(rawInput)) {
            applyMask();
        }
    }

    /**
     * Applies a mask to the displayed text in the text view
     */
    private void applyMask() {
        // Detached while setting the text; otherwise setText would call onTextChanged again and
        // loop.
        editText.removeTextChangedListener(this);
        editText.setText(CCConsumerCardUtils.getFormattedCard(rawInput.toString(), maskCharacter, maskFormat, maskSpacing));
        // The cursor is kept at the end; the append and single-delete logic above depend on it.
        editText.setSelection(editText.getText().length());
        editText.addTextChangedListener(this);

        // calling these here just to ensure it gets called anytime the mask is applied with no
        // input in the edit text, so we could handle the case for the hint showing up
        if(TextUtils.isEmpty(rawInput)) {
            // With no input the error is cleared so the hint can show.
            editText.setError(null);

            if (textChangeListener != null) {
                textChangeListener.onTextChanged();
            }
        }

        // Together with the block above, a set listener fires exactly once per mask application,
        // whether or not there are digits.
        if (textChangeListener != null
                && !TextUtils.isEmpty(rawInput)) {
            textChangeListener.onTextChanged();
        }
    }
}
