/*
 * Callbacks the app implements to follow reader connection, card readiness, battery, errors and
 * token generation.
 */
package com.bralavan.consumersdk.swiper;

import com.bralavan.consumersdk.domain.CCConsumerAccount;
import com.bralavan.consumersdk.domain.CCConsumerError;
import com.bralavan.consumersdk.swiper.enums.BatteryState;
import com.bralavan.consumersdk.swiper.enums.SwiperError;

/**
 * Allows to receive notifications of swipe results and others swiper events.
 */

public interface SwiperControllerListener {

    void onStartTokenGeneration();

    /**
     * From SwiperControllerImpl, exactly one of account and error is non-null.
     */
    void onTokenGenerated(CCConsumerAccount account, CCConsumerError error);

    void onError(SwiperError error);

    void onSwiperReadyForCard();

    void onSwiperConnected();

    void onSwiperDisconnected();

    void onBatteryState(BatteryState state);
}
