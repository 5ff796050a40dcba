/*
 * Drives the accounts screen under Robolectric through the HostApp helpers, whose static sAccounts
 * list and sError field stand for the host's saved accounts and a failing bridge. Each test resets
 * HostApp and registers two accounts in setUp, the first marked default, then opens the screen and
 * acts on its rows, its Edit button and its dialogs. It then checks the rows, whether the screen
 * finishes, and the result intent the screen hands back. Where the screen starts another activity
 * (the editor or the confirmation screen), follow starts that activity and returnResult passes its
 * result back to the accounts screen. tearDown undoes the Android Pay flag and the wallet user,
 * which the wallet test sets on process-wide objects.
 */
package com.bralavan.consumersdk.views.payment.accounts;

import static com.bralavan.consumersdk.views.payment.HostApp.account;
import static com.bralavan.consumersdk.views.payment.HostApp.accountsIntent;
import static com.bralavan.consumersdk.views.payment.HostApp.follow;
import static com.bralavan.consumersdk.views.payment.HostApp.idle;
import static com.bralavan.consumersdk.views.payment.HostApp.openAccounts;
import static com.bralavan.consumersdk.views.payment.HostApp.returnResult;
import static com.bralavan.consumersdk.views.payment.HostApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bralavan.ccconsumersdk.R;
import com.bralavan.consumersdk.CCConsumer;
import com.bralavan.consumersdk.androidpay.CCConsumerAndroidPayConfiguration;
import com.bralavan.consumersdk.androidpay.CConsumerConfirmationActivity;
import com.bralavan.consumersdk.domain.CCConsumerAccount;
import com.bralavan.consumersdk.domain.response.CCConsumerApiAndroidPayTokenResponse;
import com.bralavan.consumersdk.enums.CCConsumerCardIssuer;
import com.bralavan.consumersdk.views.payment.HostApp;
import com.bralavan.consumersdk.views.payment.accounts.adapter.AccountListAdapter;
import com.bralavan.consumersdk.views.payment.editaccount.EditAccountActivity;
import com.google.android.gms.wallet.Wallet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;

import tokenizer.TokenizerServer;

/**
 * The accounts screen as a host app opens it, with its bridge over the host's saved accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentAccountsActivityTest {

    /**
     * The two saved accounts in list order. mVisa is row 0 and the default account with expiry
     * 1230. mMastercard is row 1 and is not default.
     */
    private CCConsumerAccount mVisa;
    private CCConsumerAccount mMastercard;

    @Before
    public void setUp() {
        // HostApp keeps its accounts and error in static fields, so they are cleared before each
        // test adds its own.
        HostApp.reset();
        // Accounts registered through HostApp.account appear as rows in the order added, and the
        // true flag makes this one the default.
        mVisa = account("9111111111111111", CCConsumerCardIssuer.ISSUER_VISA, "1230", true);
        mMastercard = account("9105105105105100", CCConsumerCardIssuer.ISSUER_MASTERCARD, "0631", false);
    }

    @After
    public void tearDown() {
        // The wallet test switches the Android Pay UI on and sets a wallet user on process-wide
        // objects, so both are switched back here, even after a failed test.
        CCConsumerAndroidPayConfiguration.getInstance().setAndroidPayUiEnabled(false);
        Wallet.Payments.setUserWallet(null, null);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that has not been laid out. After
     * the list changes, callers run idle() first, or this line throws a NullPointerException.
     */
    private static View row(Activity activity, int position) {
        final RecyclerView list = activity.findViewById(R.id.recycler_view_accounts);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The cast fails if the id names a view that is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * True only for VISIBLE, so INVISIBLE and GONE both count as not shown.
     */
    private static boolean shown(View view, int id) {
        return view.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsAccountsAndReturnsTheTappedOne() {
        // The rows are read straight after openAccounts, so the screen it returns already has its
        // list bound.
        final PaymentAccountsActivity activity = openAccounts(accountsIntent());

        // A row shows the issuer label, the last four digits of the token and the default marker.
        // The card-type image is checked only for being set.
        assertEquals("Visa", text(row(activity, 0), R.id.text_view_account_type));
        assertEquals("1111", text(row(activity, 0), R.id.text_view_account_last_four));
        assertTrue(shown(row(activity, 0), R.id.text_view_account_default));
        assertNotNull(((ImageView) row(activity, 0).findViewById(R.id.image_view_card_type)).getDrawable());
        assertEquals("MasterCard", text(row(activity, 1), R.id.text_view_account_type));
        assertEquals("5100", text(row(activity, 1), R.id.text_view_account_last_four));
        assertFalse(shown(row(activity, 1), R.id.text_view_account_default));
        // With accounts present, the Edit button shows. noAccountsABridgeErrorOrNoBridge checks
        // that it is hidden when there are none.
        assertTrue(shown(activity.getWindow().getDecorView(), R.id.button_edit));

        // Accounts added to the list come in after the ones it holds.
        final AccountListAdapter adapter = (AccountListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler_view_accounts)).getAdapter();
        // addAccounts is given a mutable ArrayList. The new third account lands at position 2,
        // while position 0 keeps 1111.
        adapter.addAccounts(new ArrayList<>(Collections.singletonList(account("9100000000000005", CCConsumerCardIssuer.ISSUER_AMEX, "0129", false))));
        // Lets the list lay out the added row before row 2 is looked up.
        idle();
        assertEquals("1111", text(row(activity, 0), R.id.text_view_account_last_four));
        assertEquals("0005", text(row(activity, 2), R.id.text_view_account_last_four));

        // Outside edit mode a tap selects the account. The screen finishes with RESULT_OK and puts
        // the tapped account (row 1, mMastercard) under PAYMENT_ACTIVITY_ACCOUNT_SELECTED.
        row(activity, 1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(mMastercard, shadowOf(activity).getResultIntent()
                .getParcelableExtra(PaymentAccountsActivity.PAYMENT_ACTIVITY_ACCOUNT_SELECTED));
    }

    @Test
    public void editModeShowsArrowsOpensTheEditorAndEndsOnCancelOrReturn() {
        // A controller is kept, unlike with openAccounts, so the same screen can be recreated at
        // the end of the test.
        final ActivityController<PaymentAccountsActivity> controller =
                Robolectric.buildActivity(PaymentAccountsActivity.class, accountsIntent()).setup();
        final PaymentAccountsActivity activity = controller.get();
        idle();
        final TextView edit = activity.findViewById(R.id.button_edit);
        // Outside edit mode the rows show no arrow.
        assertFalse(shown(row(activity, 0), R.id.image_view_arrow));

        // Edit toggles the mode. The first click shows the arrows and relabels the button with the
        // platform Cancel string. The second click hides the arrows and restores the Edit label.
        edit.performClick();
        idle();
        assertTrue(shown(row(activity, 0), R.id.image_view_arrow));
        assertEquals(activity.getString(android.R.string.cancel), edit.getText().toString());
        edit.performClick();
        idle();
        assertFalse(shown(row(activity, 1), R.id.image_view_arrow));
        assertEquals("Edit", edit.getText().toString());

        edit.performClick();
        idle();
        // In edit mode a tap opens EditAccountActivity for that row instead of finishing with a
        // selection.
        row(activity, 1).performClick();
        assertFalse(activity.isFinishing());
        final EditAccountActivity editor = follow(activity, EditAccountActivity.class);
        // The tapped account reaches the editor under the extra key account_edit_key.
        assertEquals(mMastercard, editor.getIntent().getParcelableExtra("account_edit_key"));
        // The editor is left through its back button before its result goes back.
        editor.findViewById(R.id.button_back).performClick();
        returnResult(activity, editor);
        // Back from the editor the list is loaded again, whole and out of edit mode.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler_view_accounts)).getAdapter().getItemCount());
        assertFalse(shown(row(activity, 1), R.id.image_view_arrow));
        assertEquals("Edit", edit.getText().toString());

        // Recreated in edit mode, as a rotation does, the button comes back in step with the rows.
        edit.performClick();
        // recreate() destroys the activity and rebuilds it from its saved state. Both the arrows
        // and the Cancel label come back only if the edit flag survives in that state.
        final PaymentAccountsActivity recreated = controller.recreate().get();
        idle();
        assertTrue(shown(row(recreated, 0), R.id.image_view_arrow));
        assertEquals(activity.getString(android.R.string.cancel),
                ((TextView) recreated.findViewById(R.id.button_edit)).getText().toString());
    }

    @Test
    public void longPressAsksThenDeletesANonDefaultAccount() {
        // Moves the default account to the end. Row 0 is then the non-default mMastercard and row
        // 1 the default mVisa.
        HostApp.sAccounts.add(HostApp.sAccounts.remove(0));
        final PaymentAccountsActivity activity = openAccounts(accountsIntent());

        // A long press on the default account shows no dialog, so the default can't be deleted
        // this way.
        row(activity, 1).performLongClick();
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        row(activity, 0).performLongClick();
        idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming removes the account from the host's list through the bridge as well as from
        // the adapter.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(HostApp.sAccounts.contains(mMastercard));
        // The rows after it move up and are bound to their own accounts.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recycler_view_accounts)).getAdapter().getItemCount());
        assertEquals("1111", text(row(activity, 0), R.id.text_view_account_last_four));
        assertTrue(shown(row(activity, 0), R.id.text_view_account_default));

        // The last one, now not the default, leaves the not-found message and no Edit button.
        mVisa.setDefaultAccount(false);
        // Clearing the default flag above lets this long press offer deletion, as the dialog that
        // follows shows.
        row(activity, 0).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(HostApp.sAccounts.isEmpty());
        // The not-found message is shown through its alpha, not its visibility, so an alpha of 1
        // is the check.
        assertEquals(1f, activity.findViewById(R.id.textview_not_found_message).getAlpha(), 0f);
        assertFalse(shown(activity.getWindow().getDecorView(), R.id.button_edit));
    }

    @Test
    public void noAccountsABridgeErrorOrNoBridge() {
        // An empty host list shows the not-found message and hides Edit.
        HostApp.sAccounts.clear();
        PaymentAccountsActivity activity = openAccounts(accountsIntent());
        assertEquals(1f, activity.findViewById(R.id.textview_not_found_message).getAlpha(), 0f);
        assertFalse(shown(activity.getWindow().getDecorView(), R.id.button_edit));

        // With sError set, loading fails, and the error's message shows word for word in an
        // AlertDialog.
        HostApp.sError = HostApp.error("server down");
        activity = openAccounts(accountsIntent());
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("server down", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        try {
            // A plain Intent, lacking what accountsIntent supplies, must make setup throw
            // IllegalArgumentException. The AssertionError is reached only if setup succeeds.
            Robolectric.buildActivity(PaymentAccountsActivity.class, new Intent()).setup();
            throw new AssertionError("no bridge accepted");
        } catch (IllegalArgumentException expected) {
            // the host must hand in its bridge
        }
    }

    @Test
    public void walletReadyThenPaidHandsTheTokenToTheHost() throws Exception {
        // The endpoint uses the port the server reports through getPort after start(0).
        final TokenizerServer server = TokenizerServer.start(0);
        try {
            // Points the SDK's API at the local server, so the token request made when paying
            // stays on this machine.
            CCConsumer.getInstance().getApi().setEndPoint("http://127.0.0.1:" + server.getPort() + "/cardsecure/cs");
            CCConsumerAndroidPayConfiguration.getInstance().setAndroidPayUiEnabled(true);
            // The cart total travels as a string. 12.34 shows as $12.34 and comes back unchanged
            // in the token response.
            final Intent intent = accountsIntent().putExtra("wallet_cart_key", "12.34");

            // With no wallet user set, only the set-up-Android-Pay panel shows.
            PaymentAccountsActivity activity = openAccounts(intent);
            assertTrue(shown(activity.getWindow().getDecorView(), R.id.linear_layout_setup_android_pay));
            assertFalse(shown(activity.getWindow().getDecorView(), R.id.linear_layout_android_pay));

            Wallet.Payments.setUserWallet("4111111111111111", "buyer@example.com");
            // A second screen is opened once a wallet user exists. Its buy panel appears after
            // background work, hence waitFor.
            final PaymentAccountsActivity ready = openAccounts(intent);
            waitFor(() -> shown(ready.getWindow().getDecorView(), R.id.linear_layout_android_pay));
            assertFalse(shown(ready.getWindow().getDecorView(), R.id.linear_layout_setup_android_pay));
            assertEquals("$12.34", text(ready.getWindow().getDecorView(), R.id.text_view_android_pay_total));

            ((android.view.ViewGroup) ready.findViewById(R.id.frame_layout_android_pay_buy_button)).getChildAt(0).performClick();
            // The buy button is the frame's first child. Clicking it starts an activity for result
            // only after background work.
            waitFor(() -> shadowOf(ready).peekNextStartedActivityForResult() != null);
            final CConsumerConfirmationActivity confirmation = follow(ready, CConsumerConfirmationActivity.class);
            confirmation.findViewById(R.id.button_confirm_order).performClick();
            // Confirming finishes the confirmation screen only after asynchronous work, so the
            // test waits for it before returning its result.
            waitFor(confirmation::isFinishing);
            returnResult(ready, confirmation);

            assertTrue(ready.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(ready).getResultCode());
            final CCConsumerApiAndroidPayTokenResponse response = shadowOf(ready).getResultIntent()
                    .getParcelableExtra(PaymentAccountsActivity.ANDROID_PAY_TOKEN_RESPONSE_KEY);
            // The token ends with the wallet card's last four digits, 1111, and the total is the
            // cart string unchanged.
            assertTrue(response.getToken().endsWith("1111"));
            assertEquals("12.34", response.getTotal());

            // The user leaves the screen while the buy button loads; it is there on return.
            final PausedExecutorService loads = new PausedExecutorService();
            // AsyncTasks now queue on a paused executor, so the buy-button load is held until the
            // screen is stopped.
            ShadowPausedAsyncTask.overrideExecutor(loads);
            // setup(), pause() and stop() leave the screen in the background when the held load
            // runs.
            final ActivityController<PaymentAccountsActivity> left = Robolectric.buildActivity(PaymentAccountsActivity.class, intent).setup().pause().stop();
            // Runs the queued load while the screen is stopped. idle() then delivers its result on
            // the main looper.
            loads.runAll();
            idle();
            // Back in the foreground, the button that was loaded during the stop must still be
            // shown.
            left.start().resume();
            idle();
            assertTrue(((android.view.ViewGroup) left.get().findViewById(R.id.frame_layout_android_pay_buy_button)).getChildAt(0).isShown());
        } finally {
            // In finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
