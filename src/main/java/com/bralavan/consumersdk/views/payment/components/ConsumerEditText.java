/*
 * An edit text whose font can be set from XML attributes or in code. Every constructor calls init,
 * which reads the attributes against the same ConsumerTextView styleable the text view and button
 * use and hands them to FontApplier. The setFont overloads skip the attributes and give
 * FontApplier a font name. AppCompatEditText already supplies the methods TypefaceTarget declares.
 */
package com.bralavan.consumersdk.views.payment.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatEditText;

import com.bralavan.ccconsumersdk.R;
import com.bralavan.consumersdk.utils.FontApplier;

/**
 * EditText can customize font for attributes
 */
public class ConsumerEditText extends AppCompatEditText implements TypefaceTarget {


    public ConsumerEditText(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public ConsumerEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ConsumerEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attributeSet) {
        // see isInEditMode() method description
        if (isInEditMode()) return;
        // Only inflation from XML brings an AttributeSet; the one-argument constructor passes null
        // and no font is applied.
        if (attributeSet != null) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ConsumerTextView);
            FontApplier.applyFontAttribute(ConsumerEditText.this, a);
        /* make sure you always recycle TypedArray */
            a.recycle();
        }
    }

    /**
     * Looks up the string resource as the font name, then takes the same route as the String
     * overload.
     */
    public void setFont(@StringRes int font) {
        FontApplier.applyFont(ConsumerEditText.this, getContext().getString(font));
    }

    public void setFont(String font) {
        FontApplier.applyFont(ConsumerEditText.this, font);
    }
}
