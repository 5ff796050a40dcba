/*
 * Builds the SwiperDevice for a requested reader type. Only the BBPOS type is accepted, and
 * building it starts the reader's audio connection at once through the BBPosSwiperController
 * constructor.
 */
package com.bralavan.consumersdk.swiper.reader.device.factory;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bralavan.consumersdk.swiper.bbpos.BBPosSwiperController;
import com.bralavan.consumersdk.swiper.reader.callback.SwiperDriverCallback;
import com.bralavan.consumersdk.swiper.reader.device.SwiperDevice;
import com.bralavan.consumersdk.swiper.enums.SwiperType;

public final class SwiperDeviceFactory {
    private static final String TAG = SwiperDeviceFactory.class.getName();

    /**
     * provides on demand controller
     *
     * @see SwiperDevice
     */
    public SwiperDevice createController(@NonNull SwiperType swiperType,
            @NonNull Context context,
            @NonNull SwiperDriverCallback callback) {
        // Rejects every other type up front, so the switch below never returns null; a null type
        // throws NullPointerException from toString instead.
        if (!SwiperType.BBPosDevice.equals(swiperType)) {
            throw new IllegalArgumentException(swiperType.toString() + " Not Supported.");
        }
        SwiperDevice swiperDevice = null;

        switch (swiperType) {
            case BBPosDevice:
                swiperDevice = new BBPosSwiperController(context, callback);
                break;
        }

        return swiperDevice;
    }
}
