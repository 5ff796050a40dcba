/*
 * Enumerates the reasons a card transaction can fail: invalid input, reader connection or
 * communication problems, unsupported entry methods and an unconfirmed amount. toString returns
 * the fixed friendly message for display, and setErrorMessage attaches a runtime detail.
 */
package com.bralavan.consumersdk.swiper.enums;

public enum TransactionError {

    INVALID_TRANSACTION_DATA("Missing or invalid data in transaction information."),

    SWIPER_CONNECTION_FAILED("Unable to connect to the selected terminal."),
    SWIPER_INVALID_DATA("Invalid Input Transaction data detected. Please restart de transaction."),
    SWIPER_UNKNOWN_ERROR("There was an unknown error with the swiper."),
    SWIPER_COMMUNICATION_ERROR("Failed to communicate with the swiper. Please check your MPOS device"),
    SWIPER_BUSY("Swiper is still processing operations"),
    ERROR_PROCESSING_COMMAND_WITH_SWIPER("Error processing command."),
    CASH_BACK_NOT_SUPPORTED("Selected transaction type does not accept cashback amount."),
    USB_NOT_SUPPORTED("Usb connection not supported."),
    BT_NOT_SUPPORTED("Bluetooth connection type not supported."),
    CONTACTLESS_NOT_SUPPORTED("Contactless Card are not supported."),
    WARNING_VOLUME_NOT_ACCEPTED("Volume warning not accepted. Please accept warning and swipe again"),
    AMOUNT_NOT_CONFIRMED("Amount was not confirmed.");

    private String mFriendlyMessage;
    /**
     * Null until setErrorMessage runs; because enum constants are singletons, a value set during
     * one transaction stays on the constant for every later reader until it is replaced.
     */
    private String mErrorMessage;

    TransactionError(final String friendlyMessage) {
        this.mFriendlyMessage = friendlyMessage;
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
