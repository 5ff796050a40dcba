/*
 * Checks SwiperCardParser in two ways: it turns the decode table a card reader reports into a
 * CardSwipeData, and it maps each SwiperCaptureMode to the reader's CheckCardMode. The same
 * Hashtable is reused for three parses, each after changing some keys, so the later assertions
 * depend on the earlier puts and removes.
 */
package com.bralavan.consumersdk.swiper.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bbpos.bbdevice.BBDeviceController;
import com.bralavan.consumersdk.swiper.bbpos.CardSwipeData;
import com.bralavan.consumersdk.swiper.enums.SwiperCaptureMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class SwiperCardParserTest {

    @Test
    public void decodeDataGivesTheCardsValues() {
        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        decodeData.put("maskedPAN", "411111XXXXXX1111");
        decodeData.put("encTrack1", "2542");
        decodeData.put("encTrack2", "3B34");
        // expiryDate is read as year then month, so "3012" gives year "30" and month "12".
        decodeData.put("expiryDate", "3012");
        decodeData.put("cardholderName", "DOE/JANE");
        decodeData.put("ksn", "FFFF9876543210000001");
        CardSwipeData card = SwiperCardParser.parseCardData(decodeData);
        assertEquals("411111XXXXXX1111", card.getMaskedPan());
        assertEquals("2542", card.getTrack1());
        assertEquals("3B34", card.getTrack2());
        assertEquals("30", card.getExpirationYear());
        assertEquals("12", card.getExpirationMonth());
        assertEquals("DOE/JANE", card.getCardholderName());
        assertEquals("FFFF9876543210000001", card.getKsn());

        // A two-character expiryDate still fills the year but leaves the month null instead of
        // failing.
        decodeData.put("expiryDate", "30");
        card = SwiperCardParser.parseCardData(decodeData);
        assertEquals("30", card.getExpirationYear());
        assertNull(card.getExpirationMonth());

        // With their keys removed, the matching fields come back null rather than empty.
        decodeData.remove("expiryDate");
        decodeData.remove("encTrack1");
        card = SwiperCardParser.parseCardData(decodeData);
        assertNull(card.getExpirationYear());
        assertNull(card.getTrack1());
    }

    @Test
    public void captureModesMapToCheckCardModes() {
        assertEquals(BBDeviceController.CheckCardMode.SWIPE, SwiperCardParser.toCheckCardMode(SwiperCaptureMode.SWIPE));
        assertEquals(BBDeviceController.CheckCardMode.SWIPE_OR_TAP, SwiperCardParser.toCheckCardMode(SwiperCaptureMode.SWIPE_TAP));
        assertEquals(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT, SwiperCardParser.toCheckCardMode(SwiperCaptureMode.SWIPE_INSERT));
        // SWIPE_TAP_INSERT maps to SWIPE_OR_INSERT_OR_TAP even though the words are in a different
        // order.
        assertEquals(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP,
                SwiperCardParser.toCheckCardMode(SwiperCaptureMode.SWIPE_TAP_INSERT));
    }
}
