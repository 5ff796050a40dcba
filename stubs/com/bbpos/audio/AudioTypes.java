/*
 * Stand-in for the value types of the card reader's audio-jack driver (see AudioChannel): the
 * driver's own enums, named as the controller's.
 */
package com.bbpos.audio;

public final class AudioTypes {
    private AudioTypes() {
    }

    public enum AudioTransactionType {
        GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL
    }

    public enum AudioCheckCardMode {
        SWIPE_OR_INSERT, SWIPE, INSERT, TAP, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP,
        MANUAL_PAN_ENTRY, QR_CODE
    }

    public enum VasTerminalMode {
        VAS, DUAL, SINGLE, PAYMENT
    }
}
