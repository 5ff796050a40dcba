/*
 * Drives the card number, expiry and CVV EditText views as a host app would: HostActivity inflates
 * the create-account layout, and type sends key events one at a time so each view's own formatting
 * runs. The card number and expiry fields come from the layout; the CVV field is built in code and
 * added beside the card number. findFields must run again after recreate because recreation builds
 * new views. changes counts listener calls and starts at zero in every test, since JUnit makes a
 * new instance for each one.
 */
package com.bralavan.consumersdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.bralavan.ccconsumersdk.R;
import com.bralavan.consumersdk.domain.CCConsumerCardInfo;
import com.bralavan.consumersdk.enums.CCConsumerCardIssuer;
import com.bralavan.consumersdk.enums.CCConsumerCardMaskSpacing;
import com.bralavan.consumersdk.enums.CCConsumerExpirationDateSeparator;
import com.bralavan.consumersdk.enums.CCConsumerMaskFormat;
import com.bralavan.consumersdk.utils.FieldReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.Locale;

/**
 * The card entry fields as an app uses them: inflated in a running activity and typed into key by
 * key.
 */
@RunWith(RobolectricTestRunner.class)
public class CardEntryFieldsTest {

    /** A host app's screen holding the library's card number and expiry fields. */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so the AppCompat activity and the inflated
            // views resolve its attributes.
            setTheme(R.style.CCConsumerTheme);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_create_account);
        }
    }

    private ActivityController<HostActivity> controller;
    private CCConsumerCreditCardNumberEditText cardNumber;
    private CCConsumerExpirationDateEditText expiry;
    private CCConsumerCvvEditText cvv;
    private int changes;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        findFields();
    }

    private void findFields() {
        HostActivity activity = controller.get();
        cardNumber = activity.findViewById(R.id.edit_text_card_number);
        expiry = activity.findViewById(R.id.edit_text_expiration_date);
        // The CVV view is attached to the card number's parent so it sits in the activity's view
        // tree like the other fields.
        cvv = new CCConsumerCvvEditText(activity);
        ((ViewGroup) cardNumber.getParent()).addView(cvv);
    }

    /** Presses the keys for the digits; '<' presses delete. */
    private static void type(EditText field, String keys) {
        for (char key : keys.toCharArray()) {
            // Only digits and '<' are expected: '0' to '9' map to KEYCODE_0 through KEYCODE_9.
            int code = key == '<' ? KeyEvent.KEYCODE_DEL : KeyEvent.KEYCODE_0 + (key - '0');
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    private static String text(EditText field) {
        return field.getText().toString();
    }

    private static String nextYear() {
        // The year after the current one, as two digits with a leading zero, so the expiry is
        // valid on any run date; a current year ending in 99 wraps to "00".
        return String.format(Locale.US, "%02d", (Calendar.getInstance().get(Calendar.YEAR) + 1) % 100);
    }

    @Test
    public void cardNumberIsMaskedValidatedAndKeptAcrossRecreation() {
        // The listener fires once per key, so 16 digits give 16 calls.
        cardNumber.setCreditCardTextChangeListener(() -> changes++);
        type(cardNumber, "4111111111111111");
        // With the default FIRST_LAST_FOUR format and every-four spacing, the middle eight digits
        // show as '*' and three spaces split the groups.
        assertEquals("4111   ****   ****   1111", text(cardNumber));
        assertEquals(16, changes);
        assertTrue(cardNumber.isCardNumberValid());

        type(cardNumber, "<");
        // After one delete there are 15 digits and the shown last four become digits 12 to 15, so
        // a digit that was masked now shows; this length is not valid.
        assertEquals("4111   ****   ***1   111", text(cardNumber));
        assertFalse(cardNumber.isCardNumberValid());
        type(cardNumber, "1");

        // The activity is destroyed and rebuilt, and the masked text holds only eight real digits,
        // so the full number must survive through the view's saved state.
        controller.recreate();
        findFields();
        assertEquals("4111   ****   ****   1111", text(cardNumber));
        CCConsumerCardInfo cardInfo = new CCConsumerCardInfo();
        cardNumber.setCardNumberOnCardInfo(cardInfo);
        // FieldReader reads the private mCardNumber field to see the raw digits that were stored.
        assertEquals("4111111111111111", FieldReader.getPrivateField(cardInfo, "mCardNumber"));
        // Setting the number on the card info also sets its account type from the digits.
        assertEquals(CCConsumerCardIssuer.ISSUER_VISA, cardInfo.getAccountType());
    }

    @Test
    public void expiryIsFormattedValidatedAndSetOnTheCard() {
        expiry.setExpirationDateTextChangeListener(() -> changes++);
        // Four digits give four listener calls; the slash is added by the formatting, not typed.
        type(expiry, "12" + nextYear());
        assertEquals("12/" + nextYear(), text(expiry));
        assertEquals(4, changes);
        assertTrue(expiry.isExpirationDateValid());
        CCConsumerCardInfo cardInfo = new CCConsumerCardInfo();
        expiry.setExpirationDateOnCardInfo(cardInfo);
        assertEquals("12/" + nextYear(), cardInfo.getExpirationDate());
        // The card info keeps both the separated form and the plain form.
        assertEquals("12" + nextYear(), cardInfo.getExpirationDateWithoutSeparator());

        expiry.setCCConsumerExpirationDateSeparator(CCConsumerExpirationDateSeparator.DASH);
        assertEquals("12-" + nextYear(), text(expiry));

        // Enough deletes to empty the field before the separator is switched.
        type(expiry, "<<<<<");
        expiry.setCCConsumerExpirationDateSeparator(CCConsumerExpirationDateSeparator.SLASH_SHORT);
        type(expiry, "0120");
        assertEquals("01/20", text(expiry));
        // 0120 is a month already past, so a well-formed date is still rejected.
        assertFalse(expiry.isExpirationDateValid());
    }

    @Test
    public void cvvIsMaskedValidatedAndSetOnTheCard() {
        cvv.setCvvTextChangeListener(() -> changes++);
        type(cvv, "123");
        // Each digit shows as the mask character, and three digits are valid when no card number
        // has been entered.
        assertEquals("***", text(cvv));
        assertEquals(3, changes);
        assertTrue(cvv.isCvvCodeValid());
        CCConsumerCardInfo cardInfo = new CCConsumerCardInfo();
        cvv.setCvvCodeOnCardInfo(cardInfo);
        assertEquals("123", FieldReader.getPrivateField(cardInfo, "mCvv"));
    }

    @Test
    public void cardNumberMaskSettingsReformatTheDigits() {
        assertEquals('*', cardNumber.getMaskCharacter());
        assertEquals(CCConsumerMaskFormat.FIRST_LAST_FOUR, cardNumber.getCCConsumerMaskFormat());
        assertEquals(CCConsumerCardMaskSpacing.CARD_MASK_SPACING_EVERY_FOUR, cardNumber.getCCConsumerCardMaskSpacing());
        type(cardNumber, "41111111");
        // Eight digits are too few to mask, so they show as typed and are only grouped.
        assertEquals("4111   1111", text(cardNumber));

        type(cardNumber, "11111111");
        // Each mask setter reformats the digits already typed without retyping them.
        cardNumber.setMaskCharacter('#');
        assertEquals("4111   ####   ####   1111", text(cardNumber));
        cardNumber.setCCConsumerMaskFormat(CCConsumerMaskFormat.CARD_MASK_LAST_FOUR);
        assertEquals("####   ####   ####   1111", text(cardNumber));
        cardNumber.setCCConsumerMaskFormat(CCConsumerMaskFormat.LAST_FOUR);
        assertEquals("1111", text(cardNumber));
        cardNumber.setCCConsumerCardMaskSpacing(CCConsumerCardMaskSpacing.CARD_MASK_SPACING_EVERY_CHARACTER);
        assertEquals("1 1 1 1", text(cardNumber));
        cardNumber.setCCConsumerMaskFormat(CCConsumerMaskFormat.FIRST_LAST_FOUR);
        cardNumber.setCCConsumerCardMaskSpacing(CCConsumerCardMaskSpacing.CARD_MASK_SPACING_EVERY_CHARACTER_AND_FOUR);
        assertEquals("4 1 1 1     # # # #     # # # #     1 1 1 1", text(cardNumber));
        cardNumber.setCCConsumerCardMaskSpacing(CCConsumerCardMaskSpacing.CARD_MASK_SPACING_NONE);
        // CARD_MASK_SPACING_NONE joins the groups with no spaces, and validity depends on the
        // digits, not on how they are displayed.
        assertEquals("4111########1111", text(cardNumber));
        assertTrue(cardNumber.isCardNumberValid());
    }

    @Test
    public void cardNumberStopsAtTheIssuersMaximumLength() {
        cardNumber.setCCConsumerCardMaskSpacing(CCConsumerCardMaskSpacing.CARD_MASK_SPACING_NONE);
        cardNumber.setCCConsumerMaskFormat(CCConsumerMaskFormat.LAST_FOUR);
        CCConsumerCardInfo cardInfo = new CCConsumerCardInfo();

        // The 16th digit is ignored because numbers starting 37 stop at 15 digits.
        type(cardNumber, "3782822463100059");
        cardNumber.setCardNumberOnCardInfo(cardInfo);
        assertEquals("378282246310005", FieldReader.getPrivateField(cardInfo, "mCardNumber"));
        assertTrue(cardNumber.isCardNumberValid());

        // Fifteen deletes clear the number; the new number has 17 digits, and the last one is
        // dropped at the 16-digit limit for ISSUER_MASTERCARD.
        type(cardNumber, "<<<<<<<<<<<<<<<51051051051051009");
        cardNumber.setCardNumberOnCardInfo(cardInfo);
        assertEquals("5105105105105100", FieldReader.getPrivateField(cardInfo, "mCardNumber"));
        assertEquals(CCConsumerCardIssuer.ISSUER_MASTERCARD, cardInfo.getAccountType());

        // Visa allows 19 digits, and a number of no known issuer has no limit
        type(cardNumber, "<<<<<<<<<<<<<<<<41111111111111112");
        // Seventeen digits fit within the limit for ISSUER_VISA, but this number is not valid.
        assertFalse(cardNumber.isCardNumberValid());
        // Twenty 1s have no known prefix, so all twenty are kept, yet the number fails validation.
        type(cardNumber, "<<<<<<<<<<<<<<<<<" + "11111111111111111111");
        cardNumber.setCardNumberOnCardInfo(cardInfo);
        assertEquals("11111111111111111111", FieldReader.getPrivateField(cardInfo, "mCardNumber"));
        assertFalse(cardNumber.isCardNumberValid());
    }

    @Test
    public void expiryFormattingRules() {
        type(expiry, "1");
        assertEquals("1", text(expiry));
        type(expiry, "<45");
        // A lone 1 stays as typed, while a 4 is padded to 04 and the separator is added, so the 5
        // lands after it.
        assertEquals("04/5", text(expiry));
        assertFalse(expiry.isExpirationDateValid());

        // delete after the separator keeps it; delete on it takes the month digit before it too
        type(expiry, "<<<<12");
        // Typing 12 completes the month, and the separator is added at once.
        assertEquals("12/", text(expiry));
        type(expiry, "3<");
        assertEquals("12/", text(expiry));
        type(expiry, "<");
        assertEquals("1", text(expiry));

        // the digits stop at the separator's length
        type(expiry, "2" + nextYear() + "9");
        // The trailing 9 is refused once the year has two digits.
        assertEquals("12/" + nextYear(), text(expiry));

        expiry.setCCConsumerExpirationDateSeparator(CCConsumerExpirationDateSeparator.NONE);
        // Switching to NONE drops the separator, but a two-digit year is then not valid; the next
        // lines show that NONE takes a four-digit year.
        assertEquals("12" + nextYear(), text(expiry));
        assertFalse(expiry.isExpirationDateValid());
        // Four deletes clear 12YY, and then a four-digit year is accepted.
        type(expiry, "<<<<12" + (Calendar.getInstance().get(Calendar.YEAR) + 1));
        assertEquals("12" + (Calendar.getInstance().get(Calendar.YEAR) + 1), text(expiry));
        assertTrue(expiry.isExpirationDateValid());
    }

    @Test
    public void cvvRules() {
        type(cvv, "12");
        assertFalse(cvv.isCvvCodeValid());
        type(cvv, "345");
        // A fourth digit is accepted with no card number set, and four digits are valid.
        assertEquals("****", text(cvv));
        assertTrue(cvv.isCvvCodeValid());
        CCConsumerCardInfo cardInfo = new CCConsumerCardInfo();
        cvv.setCvvCodeOnCardInfo(cardInfo);
        assertEquals("1234", FieldReader.getPrivateField(cardInfo, "mCvv"));

        // Changing the mask character redraws the text already there, and a delete also removes
        // the last digit from the stored value.
        cvv.setMaskCharacter('#');
        assertEquals('#', cvv.getMaskCharacter());
        type(cvv, "<");
        assertEquals("###", text(cvv));
        cvv.setCvvCodeOnCardInfo(cardInfo);
        assertEquals("123", FieldReader.getPrivateField(cardInfo, "mCvv"));
    }
}
