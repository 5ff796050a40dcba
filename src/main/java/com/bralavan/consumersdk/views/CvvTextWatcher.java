package com.bralavan.consumersdk.views;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.bralavan.consumersdk.utils.CCConsumerCardUtils;
import com.bralavan.consumersdk.utils.SdkLogger;

/**
 * Adds a custom mask to a credit card cvv code
 */

final class CvvTextWatcher implements TextWatcher {

    private static final String TAG = CvvTextWatcher.class.getSimpleName();

    private EditText editText;
    private char maskCharacter;
    private CCConsumerUiTextChangeListener textChangeListener;

    /**
     * The unmasked code; the display holds the same number of mask characters.
     */
    private StringBuilder rawInput;

    /**
     * Constructor to setup the custom watcher with a target edit text
     *
     * @param target the edit text with this listener
     */
    CvvTextWatcher(@NonNull EditText target) {
        editText = target;
        rawInput = new StringBuilder();
        editText.addTextChangedListener(this);
        maskCharacter = '*';
    }

    @NonNull
    String getCvv() {
        return rawInput.toString();
    }

    /**
     * Retrieve configured mask character
     */
    char getMaskCharacter() {
        return maskCharacter;
    }

    /**
     * Set the mask character
     */
    void setMaskCharacter(char maskCharacter) {
        this.maskCharacter = maskCharacter;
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
        // The displayed length equals the digit count, so any edit taking it past 4 is ignored and
        // the redraw removes it, capping the code at 4 digits. Restored text is let through
        // because its si: prefix alone makes it longer.
        boolean hasReachedMaximumLengthForCvvCode = s.length() > 4;
        if (!hasReachedMaximumLengthForCvvCode || s.toString().contains("si:")) {
            // Strips the restore prefix left by the previous call; the current edit itself is not
            // applied.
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
                    // Typed characters always land at the end, since applyMask keeps the cursor
                    // there.
                    rawInput.append(input);
                } else {
                    // Only restored text replaces the code wholesale; other multi-character
                    // inserts are dropped by the redraw.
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
                        // Only a full clear resets. Other multi-character deletions leave the code
                        // as is, and the redraw restores its mask.
                        rawInput = new StringBuilder();
                    }
                }
            }
        }
        // Always redrawn, so ignored edits vanish from the display.
        applyMask();
        SdkLogger.logMasked(TAG+" [cvv]::", rawInput.toString(), editText.getText().toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /** Applies a mask to the text view's displayed text */
    private void applyMask() {
        // Detached so the setText calls below do not re-enter onTextChanged.
        editText.removeTextChangedListener(this);
        if(!TextUtils.isEmpty(rawInput)) {
            // A new char array holds only '\0', so replacing those gives one mask character per
            // digit: "123" with '*' becomes "***".
            editText.setText(new String(new char[rawInput.length()]).replace("\0",
                    String.valueOf(maskCharacter)));
        } else {
            editText.setText("");
        }
        editText.setSelection(editText.getText().length());
        editText.addTextChangedListener(this);

        // calling these here just to ensure it gets called anytime the mask is applied with no
        // input in the edit text, so we could handle the case for the hint showing up
        if(TextUtils.isEmpty(rawInput)) {
            editText.setError(null);

            if (textChangeListener != null) {
                textChangeListener.onTextChanged();
            }
        }

        // signal that the edit text has text to remove the error
        if (textChangeListener != null
                && !TextUtils.isEmpty(rawInput)) {
            textChangeListener.onTextChanged();
        }
    }

    public boolean isCvvValid() {
        return CCConsumerCardUtils.validateCvvNumber(rawInput.toString());
    }
}
