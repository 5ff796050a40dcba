/*
 * Loads typefaces from the app's assets and memoizes them by name in a static map, so each font
 * file is read from disk only once per process.
 */
package com.bralavan.consumersdk.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

final class FontCache {
    private final static HashMap<String, Typeface> typefaceCache = new HashMap<>();
    private static String fontDirectory = "fonts";

    static Typeface loadTypeface(Context context, String typefaceName) {
        Typeface typeface = typefaceCache.get(typefaceName);
        if (typeface == null) {
            // The asset path is the directory plus the name, e.g. "Body.ttf" resolves to
            // fonts/Body.ttf.
            typeface = Typeface.createFromAsset(context.getAssets(), fontDirectory + "/" + typefaceName);
            typefaceCache.put(typefaceName, typeface);
        }
        return typeface;
    }
}
