/*
 * Static helpers for card entry: masking and spacing a card number for display, guessing the
 * issuer from its leading digits with regular expressions, and checking length, Luhn checksum, CVV
 * length and expiry. getIssuerFromCardNumber is the hub, because the maximum-length, length and
 * CVV checks all branch on its result. validateCardNumber combines the length and checksum checks.
 */
package com.bralavan.consumersdk.utils;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bralavan.consumersdk.enums.CCConsumerCardIssuer;
import com.bralavan.consumersdk.enums.CCConsumerCardMaskSpacing;
import com.bralavan.consumersdk.enums.CCConsumerMaskFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CCConsumerCardUtils {

    /**
     * Masks first, then spaces. A null format means CARD_MASK_LAST_FOUR, a null spacing means
     * none, and an empty number returns null. With "4111111111111111" and '*', CARD_MASK_LAST_FOUR
     * gives "************1111", LAST_FOUR gives "1111" and FIRST_LAST_FOUR gives
     * "4111********1111".
     */
    public static String getFormattedCard(@NonNull final String cardNumber, char maskCharacter,
                                          @Nullable final CCConsumerMaskFormat maskFormat,
                                          @Nullable final CCConsumerCardMaskSpacing spacing) {
        if(TextUtils.isEmpty(cardNumber)) {
            return null;
        }

        final CCConsumerMaskFormat format = maskFormat != null ? maskFormat : CCConsumerMaskFormat.CARD_MASK_LAST_FOUR;
        final CCConsumerCardMaskSpacing sp = spacing != null ? spacing : CCConsumerCardMaskSpacing.CARD_MASK_SPACING_NONE;

        StringBuilder srtBuilder = new StringBuilder();
        String resultString = null;

        switch (format) {
            case CARD_MASK_LAST_FOUR:
                // A number of four or fewer characters is returned unmasked; FIRST_LAST_FOUR does
                // the same for eight or fewer.
                if(cardNumber.length() <= 4){
                    resultString = cardNumber;
                }else{
                    srtBuilder.append(cardNumber);
                    // A new char array is filled with '\0', so replacing "\0" with the mask
                    // character yields length-4 mask characters, which overwrite everything except
                    // the last four.
                    srtBuilder.replace(0, cardNumber.length()-4, new String(new char[cardNumber.length()-4]).replace("\0", String.valueOf(maskCharacter)));
                }
                break;
            case LAST_FOUR:
                if(cardNumber.length() <= 4){
                    resultString = cardNumber;
                }else{
                    srtBuilder.append(cardNumber.substring(cardNumber.length() - 4));
                }

                break;
            case FIRST_LAST_FOUR:
                if(cardNumber.length() <= 8){
                    resultString = cardNumber;
                }else{
                    srtBuilder.append(cardNumber);
                    // Replaces positions 4 through length-5 with length-8 mask characters, keeping
                    // the first four and last four.
                    srtBuilder.replace(4, cardNumber.length()-4, new String(new char[cardNumber.length()-8]).replace("\0", String.valueOf(maskCharacter)));
                }
                break;
        }

        if(resultString == null){
            resultString = srtBuilder.toString();
        }

        switch (sp) {
            case CARD_MASK_SPACING_EVERY_FOUR:
                if(resultString.length() > 4) {
                    // Appends three spaces after every full group of four and trims the trailing
                    // run, so "12345678" becomes "1234   5678".
                    resultString = resultString.replaceAll("(.{4})", "$1   ").trim();
                }
                break;
            case CARD_MASK_SPACING_EVERY_CHARACTER:
                resultString = resultString.replaceAll("(.{1})", "$1 ").trim();
                break;
            case CARD_MASK_SPACING_EVERY_CHARACTER_AND_FOUR:
                // First puts one space after every character. Then each 8-character run (four
                // digits and their spaces) gets four more spaces, so "12345678" becomes "1 2 3 4
                // 5 6 7 8".
                resultString = resultString.replaceAll("(.{1})", "$1 ").trim();
                if(resultString.length() > 8) {
                    resultString = resultString.replaceAll("(.{8})", "$1    ").trim();
                }
                break;
            default:
                break;
        }

        return resultString;
    }

    /**
     * The patterns are tried in order and the first match wins. For example, a number starting 54
     * or 55 matches Diners before Mastercard, and any 6-prefix not caught by Discover falls to
     * Maestro. A null number throws NullPointerException, and ISSUER_NONE is never returned.
     */
    public static CCConsumerCardIssuer getIssuerFromCardNumber(@NonNull final String cardNumber) {
        // Amex
        if (cardNumber.matches("3[47].*")) {
            return CCConsumerCardIssuer.ISSUER_AMEX;
        }
        // Diners
        else if (cardNumber.matches("3(0[0-59]|[689]).*|5[45].*")) {
            return CCConsumerCardIssuer.ISSUER_DINERS;
        }
        // Discover
        else if (cardNumber.matches("6(011|5|4[4-9]|22(12[6-9]|1[3-9][0-9]|[2-8][0-9]{2}|9[01][0-9]|92[0-5])).*")) {
            return CCConsumerCardIssuer.ISSUER_DISCOVER;
        }
        // JCB
        else if (cardNumber.matches("35(2[8-9]|[3-8]).*")) {
            return CCConsumerCardIssuer.ISSUER_JCB;
        }
        // Master (EMV BIN Ranges)
        else if (cardNumber.matches("(2(22[1-9]|2[3-9][0-9]|[3-6][0-9][0-9]|7[0-1][0-9]|720)|5[1-5]).*")) {
            return CCConsumerCardIssuer.ISSUER_MASTERCARD;
        }
        // Visa
        else if (cardNumber.matches("4.*")) {
            return CCConsumerCardIssuer.ISSUER_VISA;
        }
        // Maestro
        else if (cardNumber.matches("(5[06-9]|6).*")) {
            return CCConsumerCardIssuer.ISSUER_MAESTRO;
        }
        // Other/unknwon
        else {
            return CCConsumerCardIssuer.ISSUER_OTHER;
        }

    }

    /**
     * Returns the longest length allowed for the detected issuer, or -1 when the issuer is not
     * recognised; a number starting 37 is Amex and gives 15.
     */
    public static int consumerMaxCardLengthForCardNumber(@NonNull final String cardNumber) {

        final CCConsumerCardIssuer issuer = getIssuerFromCardNumber(cardNumber);

        switch (issuer) {
            case ISSUER_AMEX: {
                return 15;
            }
            case ISSUER_DINERS:
            case ISSUER_MASTERCARD: {
                return 16;
            }
            case ISSUER_VISA:
            case ISSUER_DISCOVER:
            case ISSUER_MAESTRO:
            case ISSUER_JCB: {
                return 19;
            }
            case ISSUER_NONE:
            case ISSUER_OTHER:
            default: {
                return -1;
            }
        }
    }

    /**
     * Checks the exact lengths each issuer allows, for example 13, 16 or 19 for Visa and 12 to 19
     * for Maestro. Unrecognised issuers always fail.
     */
    public static boolean validateCardLength(@NonNull final String cardNumber) {

        final CCConsumerCardIssuer issuer = getIssuerFromCardNumber(cardNumber);
        boolean lengthValid = false;
        switch (issuer) {
            case ISSUER_AMEX:
                lengthValid = cardNumber.length() == 15;
                break;

            case ISSUER_DINERS:
                lengthValid = cardNumber.length() == 14 || cardNumber.length() == 16;
                break;

            case ISSUER_MASTERCARD:
                lengthValid = cardNumber.length() == 16;
                break;

            case ISSUER_VISA:
                lengthValid = cardNumber.length() == 13 || cardNumber.length() == 16
                        || cardNumber.length() == 19;
                break;

            case ISSUER_DISCOVER:
            case ISSUER_JCB:
                lengthValid = cardNumber.length() == 16 || cardNumber.length() == 19;
                break;

            case ISSUER_MAESTRO:
                lengthValid = cardNumber.length() >= 12 && cardNumber.length() <= 19;
                break;

            case ISSUER_OTHER:
                lengthValid = false;
                break;
        }
        return lengthValid;
    }

    /**
     * Luhn checksum. It accepts only 13 to 19 digits and doubles every second digit counting from
     * the rightmost, which sits at even indices when the length is even and at odd indices
     * otherwise.
     */
    public static boolean validateCard(final String creditCardNo) {
        if (TextUtils.isEmpty(creditCardNo) || !creditCardNo.matches("[0-9]+")) {
            return false;
        }
        final int digits_length = creditCardNo.length();
        if(digits_length < 13 || digits_length > 19)
            return false;
        int sum = 0;
        char[] digits = creditCardNo.toCharArray();
        int[] numbers = new int[digits_length];
        for (int i = 0; i < digits_length; i++) {
            if (digits_length % 2 == 0)
            {
                if (i % 2 == 0)
                {
                    numbers[i] = Integer.parseInt(String.valueOf(digits[i])) * 2;
                    if (numbers[i] > 9) {
                        // Equivalent to subtracting 9 from a doubled digit: 7*2=14 becomes 1+4=5.
                        numbers[i] = 1 + (numbers[i] % 10);
                    }
                }
                else
                {
                    numbers[i] = Integer.parseInt(String.valueOf(digits[i]));
                }
            }
            else
            {
                if (i % 2 == 1)
                {
                    numbers[i] = Integer.parseInt(String.valueOf(digits[i])) * 2;
                    if (numbers[i] > 9) {
                        numbers[i] = 1 + (numbers[i] % 10);
                    }
                }
                else
                {
                    numbers[i] = Integer.parseInt(String.valueOf( digits[i]));
                }
            }
        }
        for(int i=0;i<digits_length;i++)
            sum += numbers[i];
        // For "4111111111111111", the doubled positions give 8+7*2=22 and the others add 8, for a
        // total of 30, so the number passes.
        return sum%10 == 0;
    }

    /**
     * Requires a digits-only CVV of four digits for Amex, three for the other named issuers, and
     * three or four when the issuer is unknown. A null or empty CVV or card number fails.
     */
    public static boolean isCvvValid(@Nullable final String cvv, @Nullable final String cardNumber) {
        if (TextUtils.isEmpty(cvv) || TextUtils.isEmpty(cardNumber)) {
            return false;
        }

        // Check is it'a digit
        if (!cvv.matches("[0-9]+")) {
            return false;
        }

        boolean isValid = false;
        final CCConsumerCardIssuer issuer = getIssuerFromCardNumber(cardNumber);
        switch (issuer) {
            case ISSUER_AMEX:
                isValid = cvv.length() == 4;
                break;

            case ISSUER_DINERS:
            case ISSUER_MASTERCARD:
            case ISSUER_VISA:
            case ISSUER_DISCOVER:
            case ISSUER_MAESTRO:
            case ISSUER_JCB:
                isValid = cvv.length() == 3;
                break;

            case ISSUER_OTHER:
                isValid = cvv.length() == 3 || cvv.length() == 4;
                break;

            case ISSUER_NONE:
                isValid = false;
                break;
        }
        return isValid;
    }

    /**
     * Issuer-independent form of the CVV check: any three or four digits pass.
     */
    public static boolean validateCvvNumber(@Nullable final String cvv) {
        if (TextUtils.isEmpty(cvv)) {
            return false;
        }

        // Check is it'a digit
        if (!cvv.matches("[0-9]+")) {
            return false;
        }

        return cvv.length() == 3 || cvv.length() == 4;
    }

    /**
     * Parses with the caller's pattern, such as "MM/yy", in strict mode, so "13/26" throws and
     * gives false. A date in the current month passes, so a card counts as valid through its whole
     * expiry month.
     */
    public static boolean validateExpirationDate(final String expirationDate, final String dateFormat) {
        if (TextUtils.isEmpty(expirationDate) || TextUtils.isEmpty(dateFormat)) {
            return false;
        }
        final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1; the parsed month gets the same adjustment
        // before the two are compared.
        final int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        try {
            final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
            sdf.setLenient(false);
            final java.util.Date newDate = sdf.parse(expirationDate);
            final Calendar newCal = Calendar.getInstance();
            newCal.setTime(newDate);
            return newCal.get(Calendar.YEAR) > currentYear || (currentYear == newCal.get(Calendar.YEAR) && newCal.get(Calendar.MONTH) + 1 >= currentMonth);
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Both checks are needed, because the length check ignores the checksum and validateCard
     * allows any 13-19 digits. A 12-digit Maestro number passes the length check but fails here.
     */
    public static boolean validateCardNumber(String cardNumber){
        return validateCardLength(cardNumber) && validateCard(cardNumber);

    }
}
