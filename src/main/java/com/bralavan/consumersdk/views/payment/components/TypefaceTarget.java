package com.bralavan.consumersdk.views.payment.components;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Indicates that implementing class can apply typeface
 */
public interface TypefaceTarget {
    Context getContext();

    void setTypeface(Typeface font);

    void setPaintFlags(int flags);

    int getPaintFlags();
}
