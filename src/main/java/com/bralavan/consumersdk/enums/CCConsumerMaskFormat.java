package com.bralavan.consumersdk.enums;

/**
 * Which digits of a card number stay visible (see CCConsumerCardUtils.getFormattedCard).
 */
public enum CCConsumerMaskFormat {
    /** All but the last four digits masked. */
    CARD_MASK_LAST_FOUR,
    /** Only the last four digits, no mask characters. */
    LAST_FOUR,
    /** The first and the last four digits visible, the rest masked. */
    FIRST_LAST_FOUR
}
