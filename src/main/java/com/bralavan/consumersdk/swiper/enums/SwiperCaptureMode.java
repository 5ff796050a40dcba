package com.bralavan.consumersdk.swiper.enums;

/**
 * The ways a card may be presented while capture is on.
 */
public enum SwiperCaptureMode {
    SWIPE,
    SWIPE_TAP,
    SWIPE_INSERT,
    SWIPE_TAP_INSERT
}
