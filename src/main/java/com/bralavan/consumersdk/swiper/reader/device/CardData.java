package com.bralavan.consumersdk.swiper.reader.device;

/**
 * The values a card reader read from one card.
 */
public interface CardData {

    String getMaskedPan();

    String getCardholderName();

    String getExpirationYear();

    String getExpirationMonth();

    String getTrack1();

    String getTrack2();

    String getKsn();
}
