/*
 * Enumerates MPOS card reader failures, each with a fixed user-facing description returned by
 * toString and a flag that separates transaction-level conditions from device communication
 * failures. A detail message can be attached at runtime through setExceptionMessage. Each constant
 * is a single shared instance, so that message is seen by every holder of the constant until it is
 * overwritten.
 */
package com.bralavan.consumersdk.swiper.enums;

public enum SwiperError {

    // Swiper not communicating errors
    UNKNOWN("Unknown error occurred with MPOS device.", false),
    COMMUNICATION_ERROR("Communication error. Please check MPOS Swiper.", false),
    DEVICE_BUSY("Swiper still processing commands.", false),
    ERROR_PROCESSING("Error processing command.", false),
    COMMAND_NOT_AVAILABLE("Command not supported by MPOS device.", false),

    // Transaction Error
    SWIPE_CARD("Swipe Card.", true),
    NOT_ICC("Presented Card is not ICC. Please swipe Card.", true),
    USE_ICC("ICC Card Detected. Please insert Card.", true),
    BAD_READ("Failed to read card, please swipe again.", true),
    CARD_READ_TIME_OUT("Card waiting time out, please swipe.", true),
    CONTACTLESS_NOT_SUPPORTED("Contactless cards are not supported.", true),
    EMV_CARD_NOT_SUPPORTED("EMV not supported, please remove the card and swipe.", true),
    NOT_CONNECTED("The Swiper is not connected.", true),
    USB_NOT_SUPPORTED("Usb connection type is not supported.", true),
    BT_NOT_SUPPORTED("Bluetooth connection type is not supported" ,true),
    WARNING_VOLUME_NOT_ACCEPTED("Volume warning not accepted. Please accept warning and swipe again", true),
    INVALID_INPUT_DATA("Transaction data sent to swiper is not valid.", true),
    CASH_BACK_NOT_SUPPORTED("Selected transaction type does not accept cashback amount.", true);


    /**
     * True for every constant from SWIPE_CARD onward and false for the first five, the device
     * communication group.
     */
    private boolean mIsInformational;
    private String mErrorDescription;
    /**
     * Null until setExceptionMessage is called; it is never cleared, so it may still hold the text
     * of an earlier occurrence.
     */
    private String mExceptionMessage;

    SwiperError(final String errorDescription, final boolean isInformational) {
        this.mErrorDescription = errorDescription;
        this.mIsInformational = isInformational;
    }

    public String getExceptionMessage() {
        return mExceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.mExceptionMessage = exceptionMessage;
    }

    @Override
    public String toString() {
        return mErrorDescription;
    }

    public boolean isInformational() {
        return mIsInformational;
    }
}
