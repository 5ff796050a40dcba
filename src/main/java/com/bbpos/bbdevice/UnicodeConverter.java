package com.bbpos.bbdevice;

import java.text.Normalizer;

/**
 * Prepares text for the printer's Unicode command, which sends each UTF-16 unit.
 */
public final class UnicodeConverter {
    private UnicodeConverter() {
    }

    /**
     * @return the text in composed form (NFC), so a letter and its combining accent become one
     *         character where Unicode has one
     */
    public static String convert(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFC);
    }
}
