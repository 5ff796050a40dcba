/*
 * Pins the card helpers in CCConsumerCardUtils: masking and spacing a number for display, finding
 * the issuer from the leading digits, length and Luhn checks, CVV length by issuer, and expiry
 * checks against the current month. VISA and AMEX are test numbers that pass the Luhn check, and
 * several tests reuse them. The expiry test builds its dates from the clock, so its results hold
 * whatever day it runs.
 */
package com.bralavan.consumersdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bralavan.consumersdk.enums.CCConsumerCardIssuer;
import com.bralavan.consumersdk.enums.CCConsumerCardMaskSpacing;
import com.bralavan.consumersdk.enums.CCConsumerMaskFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CCConsumerCardUtilsTest {

    private static final String VISA = "4111111111111111";
    private static final String AMEX = "378282246310005";

    @Test
    public void getFormattedCard_masksAndSpaces() {
        // With null format and spacing, every digit but the last four is masked and no spaces are
        // added, the same as CARD_MASK_LAST_FOUR with no spacing.
        assertEquals("************1111", CCConsumerCardUtils.getFormattedCard(VISA, '*', null, null));
        // LAST_FOUR drops the masked digits completely, so only four characters remain and the
        // every-four spacing has nothing to split.
        assertEquals("1111", CCConsumerCardUtils.getFormattedCard(VISA, '*', CCConsumerMaskFormat.LAST_FOUR,
                CCConsumerCardMaskSpacing.CARD_MASK_SPACING_EVERY_FOUR));
        assertEquals("4111########1111", CCConsumerCardUtils.getFormattedCard(VISA, '#', CCConsumerMaskFormat.FIRST_LAST_FOUR, null));
        // CARD_MASK_SPACING_EVERY_FOUR puts three spaces between groups of four.
        assertEquals("XXXX   XXXX   XXXX   1111", CCConsumerCardUtils.getFormattedCard(VISA, 'X',
                CCConsumerMaskFormat.CARD_MASK_LAST_FOUR, CCConsumerCardMaskSpacing.CARD_MASK_SPACING_EVERY_FOUR));
        assertEquals("1 1 1 1", CCConsumerCardUtils.getFormattedCard(VISA, '*', CCConsumerMaskFormat.LAST_FOUR,
                CCConsumerCardMaskSpacing.CARD_MASK_SPACING_EVERY_CHARACTER));
        // EVERY_CHARACTER_AND_FOUR puts one space between characters and widens the gap between
        // groups of four to five spaces.
        assertEquals("4 1 1 1     * * * *     * * * *     1 1 1 1", CCConsumerCardUtils.getFormattedCard(VISA, '*',
                CCConsumerMaskFormat.FIRST_LAST_FOUR, CCConsumerCardMaskSpacing.CARD_MASK_SPACING_EVERY_CHARACTER_AND_FOUR));
        // Too short to mask: shown as typed.
        assertEquals("41111111", CCConsumerCardUtils.getFormattedCard("41111111", '*', CCConsumerMaskFormat.FIRST_LAST_FOUR, null));
        // An empty number gives null, not an empty string.
        assertNull(CCConsumerCardUtils.getFormattedCard("", '*', null, null));
    }

    @Test
    public void getIssuerFromCardNumber_knowsEachIssuer() {
        assertEquals(CCConsumerCardIssuer.ISSUER_VISA, CCConsumerCardUtils.getIssuerFromCardNumber(VISA));
        assertEquals(CCConsumerCardIssuer.ISSUER_MASTERCARD, CCConsumerCardUtils.getIssuerFromCardNumber("5105105105105100"));
        // A number starting 2221 is also ISSUER_MASTERCARD, so the check covers more than the 5
        // prefix.
        assertEquals(CCConsumerCardIssuer.ISSUER_MASTERCARD, CCConsumerCardUtils.getIssuerFromCardNumber("2221000000000009"));
        assertEquals(CCConsumerCardIssuer.ISSUER_AMEX, CCConsumerCardUtils.getIssuerFromCardNumber(AMEX));
        assertEquals(CCConsumerCardIssuer.ISSUER_DINERS, CCConsumerCardUtils.getIssuerFromCardNumber("30569309025904"));
        assertEquals(CCConsumerCardIssuer.ISSUER_DISCOVER, CCConsumerCardUtils.getIssuerFromCardNumber("6011111111111117"));
        assertEquals(CCConsumerCardIssuer.ISSUER_JCB, CCConsumerCardUtils.getIssuerFromCardNumber("3530111333300000"));
        assertEquals(CCConsumerCardIssuer.ISSUER_MAESTRO, CCConsumerCardUtils.getIssuerFromCardNumber("6759649826438453"));
        // A number that matches no prefix gives ISSUER_OTHER, not ISSUER_NONE.
        assertEquals(CCConsumerCardIssuer.ISSUER_OTHER, CCConsumerCardUtils.getIssuerFromCardNumber("9999999999999995"));
    }

    @Test
    public void lengthAndLuhnRules() {
        assertTrue(CCConsumerCardUtils.validateCardNumber(VISA));
        assertTrue(CCConsumerCardUtils.validateCardNumber(AMEX));
        // Changing only the last digit breaks the Luhn sum, so an otherwise well-formed number
        // fails.
        assertFalse(CCConsumerCardUtils.validateCardNumber("4111111111111112"));
        // This is AMEX without its last digit: 14 digits, one short of the 15 that
        // consumerMaxCardLengthForCardNumber gives for the 37 prefix.
        assertFalse(CCConsumerCardUtils.validateCardNumber("37828224631000"));
        assertFalse(CCConsumerCardUtils.validateCardNumber("9999999999999995"));
        // validateCard rejects dashes, so the digits must be stripped of separators before they
        // are passed in.
        assertFalse(CCConsumerCardUtils.validateCard("4111-1111-1111-1111"));
        assertFalse(CCConsumerCardUtils.validateCard("4222222222"));
        assertEquals(15, CCConsumerCardUtils.consumerMaxCardLengthForCardNumber("37"));
        assertEquals(19, CCConsumerCardUtils.consumerMaxCardLengthForCardNumber("4"));
        // -1 marks a prefix with no known issuer, and such a number has no length limit.
        assertEquals(-1, CCConsumerCardUtils.consumerMaxCardLengthForCardNumber("9"));
    }

    @Test
    public void cvvRules() {
        assertTrue(CCConsumerCardUtils.isCvvValid("1234", AMEX));
        assertFalse(CCConsumerCardUtils.isCvvValid("123", AMEX));
        assertTrue(CCConsumerCardUtils.isCvvValid("123", VISA));
        assertFalse(CCConsumerCardUtils.isCvvValid("1234", VISA));
        // When the card number has no known issuer, a four-digit CVV passes.
        assertTrue(CCConsumerCardUtils.isCvvValid("1234", "9999"));
        assertFalse(CCConsumerCardUtils.isCvvValid("12a", VISA));
        // A null card number makes isCvvValid return false instead of throwing.
        assertFalse(CCConsumerCardUtils.isCvvValid("123", null));
        // validateCvvNumber looks only at the CVV: four digits pass and two fail.
        assertTrue(CCConsumerCardUtils.validateCvvNumber("1234"));
        assertFalse(CCConsumerCardUtils.validateCvvNumber("12"));
    }

    @Test
    public void validateExpirationDate_acceptsThisMonthOnwards() {
        SimpleDateFormat format = new SimpleDateFormat("MM/yy", Locale.US);
        Calendar date = Calendar.getInstance();
        // The current month counts as valid, so the comparison includes the month itself.
        assertTrue(CCConsumerCardUtils.validateExpirationDate(format.format(date.getTime()), "MM/yy"));
        date.add(Calendar.MONTH, -1);
        assertFalse(CCConsumerCardUtils.validateExpirationDate(format.format(date.getTime()), "MM/yy"));
        date.add(Calendar.YEAR, 5);
        assertTrue(CCConsumerCardUtils.validateExpirationDate(format.format(date.getTime()), "MM/yy"));
        // Month 13 is rejected rather than rolled over into the next year.
        assertFalse(CCConsumerCardUtils.validateExpirationDate("13/30", "MM/yy"));
        assertFalse(CCConsumerCardUtils.validateExpirationDate("", "MM/yy"));
    }
}
