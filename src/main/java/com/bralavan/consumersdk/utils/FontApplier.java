/*
 * Reads a font name from a view's styled attributes and applies the matching typeface, loaded
 * through FontCache, to a TypefaceTarget. Text with no font attribute is left as it is.
 */
package com.bralavan.consumersdk.utils;

import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.bralavan.ccconsumersdk.R;
import com.bralavan.consumersdk.views.payment.components.TypefaceTarget;

public final class FontApplier {
    public static void applyFontAttribute(TypefaceTarget typefaceView, TypedArray attributes) {
        String typefaceName = attributes.getString(R.styleable.ConsumerTextView_font);
        if (typefaceName != null) {
            applyFont(typefaceView, typefaceName);
        }
    }

    public static void applyFont(TypefaceTarget typefaceView, String fontName) {
        Typeface mainFont = FontCache.loadTypeface(typefaceView.getContext(), fontName);
        typefaceView.setTypeface(mainFont);
        // ORs the flag in so the view's existing paint flags are kept.
        typefaceView.setPaintFlags(typefaceView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
