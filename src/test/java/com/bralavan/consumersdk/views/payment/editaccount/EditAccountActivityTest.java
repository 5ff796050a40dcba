/*
 * Tests the edit screen as reached from the accounts screen: openEditor opens accounts with the
 * given intent, switches to edit mode, taps a row and follows into EditAccountActivity. setUp
 * gives the host a default account at row 0 with expiry 1230 and a non-default one at row 1 with
 * expiry 0631. Save is enabled only by a valid change to the expiry or the default switch, and it
 * writes into HostApp.sAccounts. On a bridge error the editor shows the error's message and stays
 * open.
 */
package com.bralavan.consumersdk.views.payment.editaccount;

import static com.bralavan.consumersdk.views.payment.HostApp.account;
import static com.bralavan.consumersdk.views.payment.HostApp.accountsIntent;
import static com.bralavan.consumersdk.views.payment.HostApp.follow;
import static com.bralavan.consumersdk.views.payment.HostApp.idle;
import static com.bralavan.consumersdk.views.payment.HostApp.openAccounts;
import static com.bralavan.consumersdk.views.payment.HostApp.returnResult;
import static com.bralavan.consumersdk.views.payment.HostApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bralavan.ccconsumersdk.R;
import com.bralavan.consumersdk.domain.CCConsumerAccount;
import com.bralavan.consumersdk.enums.CCConsumerCardIssuer;
import com.bralavan.consumersdk.views.payment.CCConsumerCardFormatter;
import com.bralavan.consumersdk.views.payment.HostApp;
import com.bralavan.consumersdk.views.payment.accounts.PaymentAccountsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The edit screen as the accounts screen opens it in edit mode, for a host app's account.
 */
@RunWith(RobolectricTestRunner.class)
public class EditAccountActivityTest {

    private CCConsumerAccount mVisa;
    private CCConsumerAccount mMastercard;
    /**
     * The accounts screen the editor came from, so returnResult can send the editor's result to
     * it.
     */
    private PaymentAccountsActivity mAccounts;

    @Before
    public void setUp() {
        HostApp.reset();
        mVisa = account("9111111111111111", CCConsumerCardIssuer.ISSUER_VISA, "1230", true);
        mMastercard = account("9105105105105100", CCConsumerCardIssuer.ISSUER_MASTERCARD, "0631", false);
    }

    private EditAccountActivity openEditor(Intent intent, int position) {
        mAccounts = openAccounts(intent);
        // Row taps open the editor only in edit mode.
        mAccounts.findViewById(R.id.button_edit).performClick();
        idle();
        ((RecyclerView) mAccounts.findViewById(R.id.recycler_view_accounts))
                .findViewHolderForAdapterPosition(position).itemView.performClick();
        return follow(mAccounts, EditAccountActivity.class);
    }

    private static String text(EditAccountActivity editor, int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    @Test
    public void changedExpiryIsSavedThroughTheBridge() {
        // A formatter with '#' as its mask goes in under CARD_FORMAT_OPTIONS_KEY, so the editor
        // masks the card number with '#' and leaves the last four digits.
        final CCConsumerCardFormatter formatter = new CCConsumerCardFormatter();
        formatter.setMaskCharacter('#');
        final EditAccountActivity editor = openEditor(accountsIntent()
                .putExtra(PaymentAccountsActivity.CARD_FORMAT_OPTIONS_KEY, formatter), 1);

        // Only '#', spaces and the final 5100 may appear.
        assertTrue(text(editor, R.id.text_view_card_number).matches("[# ]*5100"));
        assertEquals("06/31", text(editor, R.id.edit_text_expiration_date));
        assertEquals("06/31", text(editor, R.id.text_view_expiration_date));
        final View save = editor.findViewById(R.id.button_save_account);
        // Save stays off until something changes.
        assertFalse(save.isEnabled());

        // Five '<' clear 06/31, then 0632 is typed and formatted as 06/32.
        type(editor.findViewById(R.id.edit_text_expiration_date), "<<<<<0632");
        assertEquals("06/32", text(editor, R.id.text_view_expiration_date));
        assertTrue(save.isEnabled());
        save.performClick();
        idle();

        // The new expiry is stored as four digits at the same index, and the default flag stays
        // false.
        assertEquals("0632", HostApp.sAccounts.get(1).getExpirationDate());
        assertFalse(HostApp.sAccounts.get(1).isDefaultAccount());
        returnResult(mAccounts, editor);
        // The editor's result does not close the accounts screen.
        assertFalse(mAccounts.isFinishing());
    }

    @Test
    public void saveIsEnabledOnlyByAValidChange() {
        final EditAccountActivity editor = openEditor(accountsIntent(), 1);
        final View save = editor.findViewById(R.id.button_save_account);
        final EditText expiry = editor.findViewById(R.id.edit_text_expiration_date);

        // Dropping one digit leaves an incomplete expiry, so save stays off.
        type(expiry, "<");
        assertFalse(save.isEnabled());
        // 06/20 is complete but still leaves save off, while 06/32 turns it on.
        type(expiry, "<20");
        assertEquals("06/20", expiry.getText().toString());
        assertFalse(save.isEnabled());
        type(expiry, "<<32");
        assertTrue(save.isEnabled());

        // The default switch alone is a change too, on an account that is not the default.
        final EditAccountActivity other = openEditor(accountsIntent(), 1);
        final SwitchCompat defaultSwitch = other.findViewById(R.id.switch_default_card);
        // For a non-default account the switch is clickable and the explanation is hidden.
        assertTrue(defaultSwitch.isClickable());
        assertEquals(View.GONE, other.findViewById(R.id.text_view_default_account_explanation).getVisibility());
        defaultSwitch.performClick();
        assertTrue(other.findViewById(R.id.button_save_account).isEnabled());
        other.findViewById(R.id.button_save_account).performClick();
        idle();
        // The switch makes the account default in the host's list, and the editor finishes after
        // saving.
        assertTrue(HostApp.sAccounts.get(1).isDefaultAccount());
        assertTrue(other.isFinishing());
    }

    @Test
    public void defaultAccountIsLockedAndABridgeErrorKeepsTheScreen() {
        // Row 0 holds the default account.
        final EditAccountActivity editor = openEditor(accountsIntent(), 0);
        assertEquals("12/30", text(editor, R.id.edit_text_expiration_date));
        assertTrue(((SwitchCompat) editor.findViewById(R.id.switch_default_card)).isChecked());
        // Its switch is on and cannot be clicked, and the explanation text shows.
        assertFalse(editor.findViewById(R.id.switch_default_card).isClickable());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.text_view_default_account_explanation).getVisibility());

        HostApp.sError = HostApp.error("update refused");
        // '<1' turns 12/30 into 12/31, a valid change, so save runs into the error set above.
        type(editor.findViewById(R.id.edit_text_expiration_date), "<1");
        editor.findViewById(R.id.button_save_account).performClick();
        idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("update refused", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The error dialog leaves the editor open.
        assertFalse(editor.isFinishing());
    }
}
