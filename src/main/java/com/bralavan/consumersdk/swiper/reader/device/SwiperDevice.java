/*
 * Starts and stops card capture on a reader in a chosen mode.
 */
package com.bralavan.consumersdk.swiper.reader.device;

import com.bralavan.consumersdk.swiper.enums.SwiperCaptureMode;

public interface SwiperDevice {

    void startCapture(SwiperCaptureMode mode);

    void stopCapture();
}
