package com.bralavan.consumersdk.swiper;

import android.content.Context;

import com.bralavan.consumersdk.swiper.enums.SwiperType;

/**
 * Creates the {@link SwiperController} for a card reader type.
 */
public interface SwiperControllerFactory {

    SwiperController create(Context context, SwiperType swiperType, SwiperControllerListener listener);
}
