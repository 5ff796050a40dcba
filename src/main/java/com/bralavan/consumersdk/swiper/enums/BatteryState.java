package com.bralavan.consumersdk.swiper.enums;

/**
 * The reader's battery warnings. BBPosSwiperController maps BBDeviceController.BatteryStatus to
 * these by ordinal, so the constants keep that enum's order.
 */
public enum BatteryState {
    LOW,
    CRITICALLY_LOW
}
