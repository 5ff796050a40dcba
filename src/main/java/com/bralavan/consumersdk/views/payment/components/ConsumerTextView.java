/*
 * A text view whose font can be chosen by an XML attribute or later in code. Its constructors all
 * call initAttributes, which reads the ConsumerTextView styleable and lets FontApplier apply the
 * font it names. setFont, taking either a string resource or a name, calls FontApplier directly.
 * The context, typeface and paint flag methods TypefaceTarget needs come from AppCompatTextView.
 */
package com.bralavan.consumersdk.views.payment.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;

import com.bralavan.ccconsumersdk.R;
import com.bralavan.consumersdk.utils.FontApplier;

/**
 * TextView can customize font for attributes
 */
public class ConsumerTextView extends AppCompatTextView implements TypefaceTarget {

    public ConsumerTextView(@NonNull Context context) {
        super(context);

        initAttributes(context, null);
    }

    public ConsumerTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs);
    }

    public ConsumerTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defaultStyleAttr) {
        super(context, attrs, defaultStyleAttr);

        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attributeSet) {
        // see isInEditMode() method description
        if (isInEditMode()) return;
        // A view built in code without attributes skips the lookup, and its typeface stays
        // unchanged until setFont is called.
        if (attributeSet != null) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ConsumerTextView);
            FontApplier.applyFontAttribute(ConsumerTextView.this, a);
        /* make sure you always recycle TypedArray */
            a.recycle();
        }
    }

    /**
     * The resource ID is resolved to its string before FontApplier sees it, so both overloads
     * apply fonts by name.
     */
    public void setFont(@StringRes int font) {
        FontApplier.applyFont(ConsumerTextView.this, getContext().getString(font));
    }

    public void setFont(String font) {
        FontApplier.applyFont(ConsumerTextView.this, font);
    }

}
