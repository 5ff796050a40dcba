/*
 * Round-trips a drawn signature through the string encoding of CCConsumerSignatureUtils, checking
 * the length cap, the size of the bitmap that comes back, and null for empty input.
 */
package com.bralavan.consumersdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CCConsumerSignatureUtilsTest {

    @Test
    public void signatureGoesToStringAndBack() {
        Bitmap signature = Bitmap.createBitmap(800, 300, Bitmap.Config.ARGB_8888);
        signature.eraseColor(Color.WHITE);
        for (int x = 100; x < 700; x++) {
            signature.setPixel(x, 150, Color.BLACK);
        }

        String encoded = CCConsumerSignatureUtils.convertBitmapToString(signature);
        Bitmap decoded = CCConsumerSignatureUtils.convertStringToBitmap(encoded);

        // The encoded text stays within 4500 characters, and the decoded bitmap is 400 by 200
        // instead of the 800 by 300 that was drawn, so the conversion resizes the image.
        assertTrue(encoded.length() <= 4500);
        assertEquals(400, decoded.getWidth());
        assertEquals(200, decoded.getHeight());
        assertNull(CCConsumerSignatureUtils.convertBitmapToString(null));
        assertNull(CCConsumerSignatureUtils.convertStringToBitmap(""));
    }
}
