/*
 * Tests adding a card the way a user does: openCreate opens the accounts screen, taps its add
 * button and follows into CreateAccountActivity. setUp resets HostApp with one default account and
 * points the SDK's API at a local TokenizerServer. Each saved card therefore carries a token from
 * that server and lands in HostApp.sAccounts at index 1. A card comes either from typing into the
 * form or from a simulated reader swipe after headset-plug broadcasts. Either path ends with the
 * screen finishing and returnResult reloading the list to two rows. Errors from the bridge or the
 * server must show a dialog and leave the form and the host's list untouched.
 */
package com.bralavan.consumersdk.views.payment.createaccount;

import static com.bralavan.consumersdk.views.payment.HostApp.account;
import static com.bralavan.consumersdk.views.payment.HostApp.accountsIntent;
import static com.bralavan.consumersdk.views.payment.HostApp.follow;
import static com.bralavan.consumersdk.views.payment.HostApp.openAccounts;
import static com.bralavan.consumersdk.views.payment.HostApp.returnResult;
import static com.bralavan.consumersdk.views.payment.HostApp.type;
import static com.bralavan.consumersdk.views.payment.HostApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.reader.CardReader;
import com.bralavan.ccconsumersdk.R;
import com.bralavan.consumersdk.CCConsumer;
import com.bralavan.consumersdk.domain.CCConsumerAccount;
import com.bralavan.consumersdk.enums.CCConsumerCardIssuer;
import com.bralavan.consumersdk.views.payment.HostApp;
import com.bralavan.consumersdk.views.payment.accounts.PaymentAccountsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import tokenizer.TokenizerServer;

/**
 * The create screen as the accounts screen opens it from its add button; cards are tokenized at
 * the tokenizer stand-in and saved through the host's bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {

    /**
     * Started for each test and stopped in tearDown. One test also stops it early to make
     * tokenizing fail.
     */
    private TokenizerServer mServer;
    /**
     * The accounts screen openCreate started from, kept so returnResult can hand the create
     * screen's result back to it.
     */
    private PaymentAccountsActivity mAccounts;

    @Before
    public void setUp() throws Exception {
        HostApp.reset();
        // The single existing account, which is why a newly saved card is found at index 1.
        account("9111111111111111", CCConsumerCardIssuer.ISSUER_VISA, "1230", true);
        mServer = TokenizerServer.start(0);
        // Tokenizing goes to the local server on whatever port it reports.
        CCConsumer.getInstance().getApi().setEndPoint("http://127.0.0.1:" + mServer.getPort() + "/cardsecure/cs");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Reaching the create screen through the add button means its result goes to mAccounts.
     */
    private CreateAccountActivity openCreate() {
        mAccounts = openAccounts(accountsIntent());
        mAccounts.findViewById(R.id.button_add_new_card).performClick();
        return follow(mAccounts, CreateAccountActivity.class);
    }

    private static String text(CreateAccountActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Appends to the field's Editable after focusing it, for the free-text fields. The card and
     * expiry fields go through HostApp.type, where '<' acts as a backspace.
     */
    private static void write(CreateAccountActivity activity, int id, String text) {
        final EditText field = activity.findViewById(id);
        field.requestFocus();
        field.getText().append(text);
    }

    /**
     * The drawable's resource id as Robolectric's shadow recorded it, so drawables can be compared
     * by resource.
     */
    private static int resId(android.graphics.drawable.Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void typedCardIsTokenizedAndSaved() throws Exception {
        final CreateAccountActivity create = openCreate();
        final TextView button = create.findViewById(R.id.button_create_account);
        // Create stays disabled until a valid card number and a valid expiry are both present.
        assertFalse(button.isEnabled());

        // The issuer is found from the typed number. The preview background's second layer, the
        // white icon and the accessory icon all switch to the _mastercard drawables.
        type(create.findViewById(R.id.edit_text_card_number), "5105105105105100");
        // The preview card mirrors the field's formatted text.
        assertEquals(text(create, R.id.edit_text_card_number), text(create, R.id.text_view_account_number));
        assertEquals(R.drawable.background_new_card_mastercard,
                resId(((TransitionDrawable) create.findViewById(R.id.relative_layout_card).getBackground()).getDrawable(1)));
        assertEquals(R.drawable.ic_card_white_mastercard, resId(((ImageView) create.findViewById(R.id.image_view_card_type)).getDrawable()));
        assertEquals(R.drawable.ic_card_color_mastercard, resId(((ImageView) create.findViewById(R.id.image_view_card_type_accessory)).getDrawable()));
        assertFalse(button.isEnabled());

        type(create.findViewById(R.id.edit_text_expiration_date), "1230");
        // Four expiry digits show on the preview as MM/YY, so 1230 becomes 12/30.
        assertEquals("12/30", text(create, R.id.text_view_expiration_date));
        assertTrue(button.isEnabled());
        write(create, R.id.edit_text_name, "Ann Lee");
        write(create, R.id.edit_text_email, "ann@example.com");
        write(create, R.id.edit_text_phone, "5550100");
        write(create, R.id.edit_text_street, "1 Main St");
        write(create, R.id.edit_text_city, "Springfield");
        write(create, R.id.edit_text_state, "IL");
        write(create, R.id.edit_text_zip, "62701");

        // Tokenizing and saving finish asynchronously, so the test polls until the screen
        // finishes.
        button.performClick();
        waitFor(create::isFinishing);
        final CCConsumerAccount saved = HostApp.sAccounts.get(1);
        // The stored token comes from the server, not the raw number, yet keeps its last four
        // digits.
        assertTrue(saved.getToken().endsWith("5100"));
        assertFalse(saved.getToken().equals("5105105105105100"));
        assertEquals(CCConsumerCardIssuer.ISSUER_MASTERCARD, saved.getAccountType());
        // The expiry is stored as the four digits without the slash.
        assertEquals("1230", saved.getExpirationDate());
        assertEquals("62701", saved.getPostalCode());
        // Joins six fields with | so that one assert checks them all.
        assertEquals("Ann Lee|ann@example.com|5550100|1 Main St|Springfield|IL", saved.getName() + "|" + saved.getEmail()
                + "|" + saved.getPhone() + "|" + saved.getAddress() + "|" + saved.getCity() + "|" + saved.getRegion());

        // Once the result is back, the list reloads and the new card is row 1.
        returnResult(mAccounts, create);
        final RecyclerView list = mAccounts.findViewById(R.id.recycler_view_accounts);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("5100", ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.text_view_account_last_four)).getText().toString());
    }

    @Test
    public void swipedCardIsSavedWhileTheReaderIsReady() throws Exception {
        // The reader controller is a process-wide singleton: this test starts from a new one.
        final Field instance = BBDeviceController.class.getDeclaredField("instance");
        // The private static field is cleared by reflection so the controller is created anew in
        // this test.
        instance.setAccessible(true);
        instance.set(null, null);
        // The reader works through the headset jack's microphone, so the audio permission is
        // granted before the screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final CreateAccountActivity create = openCreate();
        final View prompt = create.findViewById(R.id.relative_layout_swipe_card);
        // The swipe prompt stays hidden until a reader is plugged in.
        assertEquals(View.GONE, prompt.getVisibility());

        // Plugging in shows the prompt and unplugging hides it. The reader is plugged in again
        // before the swipe.
        plug(create, true);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        plug(create, false);
        assertEquals(View.GONE, prompt.getVisibility());
        plug(create, true);
        write(create, R.id.edit_text_email, "ann@example.com");
        write(create, R.id.edit_text_street, "1 Main St");
        write(create, R.id.edit_text_zip, "62701");

        // The swiped track data supplies the number, name, expiry and issuer, while the email,
        // street and zip typed above are saved with them.
        CardReader.swipe("%B5105105105105100^LEE/ANN^3012101000000000000?", ";5105105105105100=30121010000000000000?");
        // A swipe saves without a button press, and the screen finishes once the account is
        // stored.
        waitFor(create::isFinishing);
        final CCConsumerAccount saved = HostApp.sAccounts.get(1);
        assertTrue(saved.getToken().endsWith("5100"));
        assertEquals("LEE/ANN", saved.getName());
        assertEquals("ann@example.com|1 Main St|62701", saved.getEmail() + "|" + saved.getAddress() + "|" + saved.getPostalCode());
        assertEquals(CCConsumerCardIssuer.ISSUER_MASTERCARD, saved.getAccountType());
        returnResult(mAccounts, create);
        assertEquals(2, ((RecyclerView) mAccounts.findViewById(R.id.recycler_view_accounts)).getAdapter().getItemCount());
    }

    /** The reader put on (or taken off) the headset jack, as the phone broadcasts it. */
    private static void plug(CreateAccountActivity activity, boolean on) {
        // In ACTION_HEADSET_PLUG, state 1 with microphone 1 reports a plugged device that has a
        // microphone, and 0 for both reports it unplugged.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", on ? 1 : 0)
                .putExtra("microphone", on ? 1 : 0));
        // Lets the screen's receiver handle the broadcast before the prompt is checked.
        HostApp.idle();
    }

    @Test
    public void createIsEnabledOnlyByAValidCardAndExpiryAndErrorsKeepTheForm() throws Exception {
        final CreateAccountActivity create = openCreate();
        final TextView button = create.findViewById(R.id.button_create_account);
        // The expiry goes in first, so the card-number edits alone decide the button.
        type(create.findViewById(R.id.edit_text_expiration_date), "1230");
        // This number is rejected. After '<1' replaces its last digit, it is accepted.
        type(create.findViewById(R.id.edit_text_card_number), "4111111111111112");
        assertFalse(button.isEnabled());
        type(create.findViewById(R.id.edit_text_card_number), "<1");
        assertTrue(button.isEnabled());
        // Removing the expiry's last digit disables create, and typing 0 back restores 12/30.
        type(create.findViewById(R.id.edit_text_expiration_date), "<");
        assertFalse(button.isEnabled());
        type(create.findViewById(R.id.edit_text_expiration_date), "0");
        assertTrue(button.isEnabled());

        // A bridge error shows its message in a dialog, and the screen stays open.
        HostApp.sError = HostApp.error("card not saved");
        button.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("card not saved", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(create.isFinishing());

        // The token server can't be reached: its error, and the form stays as it was.
        ShadowDialog.getLatestDialog().dismiss();
        // Clears Robolectric's record of the latest dialog, so the next wait sees only a new one.
        ShadowDialog.reset();
        // With the server stopped, tokenizing fails. The form keeps its expiry, and sAccounts
        // still holds only the first account.
        mServer.stop();
        button.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(create.isFinishing());
        assertEquals("12/30", text(create, R.id.edit_text_expiration_date));
        assertEquals(1, HostApp.sAccounts.size());
    }
}
