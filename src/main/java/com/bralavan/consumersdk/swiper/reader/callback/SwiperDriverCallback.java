package com.bralavan.consumersdk.swiper.reader.callback;

import com.bralavan.consumersdk.swiper.reader.device.CardData;
import com.bralavan.consumersdk.swiper.enums.BatteryState;
import com.bralavan.consumersdk.swiper.enums.SwiperError;

/**
 * This must be implemented in order to receive notifications from the swiper device.
 */
public interface SwiperDriverCallback {

    void onReadyForCard();

    void onConnected();

    void onDisconnected();

    /**
     * Its expiration, holder name and card number are copied onto the tokenized account.
     */
    void onCardRead(CardData cardData);

    void onBatteryState(BatteryState state);

    /**
     * message may be empty. It is used only for a few error kinds, and only when non-empty.
     */
    void onError(SwiperError error, String message);
}
