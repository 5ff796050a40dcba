/*
 * Checks that the swiper type, context and listener are all non-null, then builds a new
 * package-private SwiperControllerImpl. Callers outside this package get the controller only
 * through this factory.
 */
package com.bralavan.consumersdk.swiper;

import android.content.Context;

import com.bralavan.consumersdk.swiper.enums.SwiperType;

/**
 * Use this factory class to create the implementation of {@link SwiperController}.
 */
public final class CCSwiperControllerFactory implements SwiperControllerFactory {

    /**
     * Simple class name, prefixed to the null-check messages.
     */
    private static final String TAG = CCSwiperControllerFactory.class.getSimpleName();

    public CCSwiperControllerFactory() {
    }

    @Override
    public SwiperController create(Context context, SwiperType swiperType, SwiperControllerListener listener) {

        // Checked in this order, so the first null argument decides the message; each failure
        // throws IllegalStateException.
        if (swiperType == null)
            throw new IllegalStateException("Swiper can not be null.");

        if (context == null)
            throw new IllegalStateException(TAG + " Context receiver must not be null!");

        if (listener == null)
            throw new IllegalStateException(TAG + " event receiver must not be null!");

        // Each call builds a separate controller, and its constructor creates the device driver at
        // once.
        return new SwiperControllerImpl(context, swiperType, listener);
    }


}
