package com.bralavan.consumersdk.swiper.enums;

/**
 * The card readers a swiper controller can be created for.
 */
public enum SwiperType {
    BBPosDevice
}
