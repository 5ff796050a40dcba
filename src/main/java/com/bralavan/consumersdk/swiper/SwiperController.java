package com.bralavan.consumersdk.swiper;

/**
 * Allows to manage connections lifecycle to the external swiper devices and listen the operations
 * in relation to the supported devices
 */

public interface SwiperController {

    void setDebugEnabled(boolean enabled);

    /**
     * Stops capture and drops the device and listener, so build a new controller afterwards.
     */
    void release();

}
