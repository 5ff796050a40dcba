/*
 * A button whose font can be set from XML attributes or in code. Each constructor sends its
 * attributes to initAttributes, which reads them against the ConsumerTextView styleable and passes
 * the result to FontApplier. The setFont overloads pass a font name to FontApplier directly. As an
 * AppCompatButton, it already has the context, typeface and paint flag methods that TypefaceTarget
 * requires.
 */
package com.bralavan.consumersdk.views.payment.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatButton;

import com.bralavan.ccconsumersdk.R;
import com.bralavan.consumersdk.utils.FontApplier;

/**
 * Button that can customize font
 */
public class ConsumerButton extends AppCompatButton implements TypefaceTarget {


    public ConsumerButton(@NonNull Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ConsumerButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs);
    }

    public ConsumerButton(@NonNull Context context, @Nullable AttributeSet attrs, int defaultStyleAttr) {
        super(context, attrs, defaultStyleAttr);

        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attributeSet) {
        // see isInEditMode() method description
        if (isInEditMode()) return;
        // With no AttributeSet, as from the one-argument constructor, nothing is read and the font
        // stays as the superclass set it.
        if (attributeSet != null) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ConsumerTextView);
            FontApplier.applyFontAttribute(ConsumerButton.this, a);
        /* make sure you always recycle TypedArray */
            a.recycle();
        }
    }

    /**
     * Turns the string resource into a font name first, so both overloads end in the same
     * FontApplier call.
     */
    public void setFont(@StringRes int font) {
        FontApplier.applyFont(ConsumerButton.this, getContext().getString(font));
    }

    public void setFont(String font) {
        FontApplier.applyFont(ConsumerButton.this, font);
    }
}
