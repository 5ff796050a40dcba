/*
 * Converts the key-value table a BBPOS reader returns after a swipe into a CardSwipeData. It
 * copies the masked PAN, encrypted tracks, cardholder name, KSN and serial number, and splits the
 * expiry string into a year and a month. It also maps the SDK's own capture modes onto the reader
 * library's CheckCardMode.
 */
package com.bralavan.consumersdk.swiper.keystore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bbpos.bbdevice.BBDeviceController;
import com.bralavan.consumersdk.swiper.bbpos.CardSwipeData;
import com.bralavan.consumersdk.swiper.enums.SwiperCaptureMode;

import java.util.Hashtable;

public final class SwiperCardParser {

    public static CardSwipeData parseCardData(
            @NonNull final Hashtable<String, String> decodeData) {
        // A missing key gives null from Hashtable.get, so the matching field simply stays null
        // instead of failing.
        final CardSwipeData data = new CardSwipeData();

        final String maskedPan = decodeData.get("maskedPAN");
        final String track1EncryptedData = decodeData.get("encTrack1");
        final String track2EncryptedData = decodeData.get("encTrack2");
        final String expiryDate = decodeData.get("expiryDate");
        final String cardHolderName = decodeData.get("cardholderName");
        final String ksn = decodeData.get("ksn");
        final String serialNumber = decodeData.get("serialNumber");

        data.setCardholderName(cardHolderName);
        data.setMaskedPan(maskedPan);
        data.setTrack1(track1EncryptedData);
        data.setTrack2(track2EncryptedData);
        data.setExpirationYear(extractExpiryYear(expiryDate));
        data.setExpirationMonth(extractExpiryMonth(expiryDate));
        data.setDeviceSerialNumber(serialNumber);
        data.setKsn(ksn);

        return data;
    }

    /**
     * Reads characters 2 and 3 as the month, treating the string as YYMM, so "2612" gives "12"; a
     * string shorter than four characters gives null.
     */
    private static String extractExpiryMonth(@Nullable final String expDateData) {

        if (expDateData != null && expDateData.length() >= 4) {
            return expDateData.substring(2, 4);
        }
        return null;
    }

    /**
     * Characters 0 and 1 are the year, so "2612" gives "26"; a two- or three-character string
     * still yields a year while the month stays null.
     */
    private static String extractExpiryYear(@Nullable final String expDateData) {

        if (expDateData != null && expDateData.length() >= 2) {
            return expDateData.substring(0, 2);
        }
        return null;
    }

    /**
     * A null mode throws NullPointerException at the switch, and any mode not listed falls back to
     * SWIPE_OR_INSERT, the same result as SWIPE_INSERT.
     */
    public static BBDeviceController.CheckCardMode toCheckCardMode(final SwiperCaptureMode captureMode) {
        BBDeviceController.CheckCardMode resultMode;
        switch (captureMode) {
            case SWIPE:
                resultMode = BBDeviceController.CheckCardMode.SWIPE;
                break;
            case SWIPE_TAP:
                resultMode = BBDeviceController.CheckCardMode.SWIPE_OR_TAP;
                break;
            case SWIPE_TAP_INSERT:
                resultMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
                break;
            case SWIPE_INSERT:
                resultMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
                break;
            default:
                resultMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
                break;
        }
        return resultMode;
    }
}
