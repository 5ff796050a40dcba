/*
 * Lists the outcomes of a reader software update attempt, including the up-to-date and
 * already-updating cases. toString yields the fixed friendly text, and setErrorMessage holds an
 * optional runtime detail that is shared by every use of the constant.
 */
package com.bralavan.consumersdk.swiper.enums;

public enum SwiperUpdateError {
    NO_INTERNET_CONNECTION("No internet connection."),
    SWIPER_NOT_CONNECTED("Swiper is not connected"),
    DEVICE_ERROR("An error occurred with the device."),
    COMMUNICATION_ERROR("A Communication error occurred."),
    NO_UPDATE_REQUIRED("Swiper Software is up to date."),
    SWIPER_UPDATING("Swiper is currently updating.");

    private String mFriendlyMessage;
    private String mErrorMessage;

    SwiperUpdateError(final String friendlyMessage) {
        mFriendlyMessage = friendlyMessage;
    }

    @Override
    public String toString() {
        return mFriendlyMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(final String errorMessage) {
        this.mErrorMessage = errorMessage;
    }
}
