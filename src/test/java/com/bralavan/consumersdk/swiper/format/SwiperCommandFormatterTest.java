/*
 * Checks that SwiperCommandFormatter.formatSwipeData writes a swipe as one gwz; string of
 * key='value'; pairs, leaving out an empty track and deriving hsn from the ksn.
 */
package com.bralavan.consumersdk.swiper.format;

import static org.junit.Assert.assertEquals;

import com.bralavan.consumersdk.swiper.bbpos.CardSwipeData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwiperCommandFormatterTest {

    @Test
    public void swipeDataLeavesEmptyTracksOutAndTakesTheHsnFromTheKsn() {
        CardSwipeData card = new CardSwipeData();
        card.setTrack1("");
        card.setTrack2("3B34");
        card.setKsn("FFFF9876543210000001");
        // hsn is the first 14 characters of the 20-character ksn, and there is no t1 pair because
        // track 1 is empty.
        assertEquals("gwz;type='bbpos-cpm2';t2='3B34';ksn='FFFF9876543210000001';hsn='FFFF9876543210';",
                SwiperCommandFormatter.formatSwipeData(card));
    }
}
