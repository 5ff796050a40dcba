/*
 * Stands in for a host app around the payment screens. Static fields play the host's server:
 * sAccounts holds the saved accounts, and sError, when set, goes back with every bridge answer and
 * stops saves, updates and deletes from changing the list. A test opens the screen with
 * openAccounts(accountsIntent()), then moves between activities with follow and returnResult,
 * which copy the way Android starts a child for a result and hands the result back. Because all of
 * this state is static, reset must run between tests; idle and waitFor advance the main looper so
 * posted work runs.
 */
package com.bralavan.consumersdk.views.payment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.bralavan.consumersdk.CCConsumerApiBridge;
import com.bralavan.consumersdk.CCConsumerApiBridgeCallbacks;
import com.bralavan.consumersdk.domain.CCConsumerAccount;
import com.bralavan.consumersdk.domain.CCConsumerError;
import com.bralavan.consumersdk.domain.response.CCConsumerApiBridgeDeleteAccountResponse;
import com.bralavan.consumersdk.domain.response.CCConsumerApiBridgeGetAccountsResponse;
import com.bralavan.consumersdk.domain.response.CCConsumerApiBridgeSaveAccountResponse;
import com.bralavan.consumersdk.enums.CCConsumerCardIssuer;
import com.bralavan.consumersdk.views.payment.accounts.PaymentAccountsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host app's part for the screen tests: its bridge over an in-memory account list (its
 * "server"), the Intent that opens the accounts screen, and Android's hand-over of started
 * activities and their results.
 */
public final class HostApp {

    /** The host's server: the saved accounts, and the error it answers with when set. */
    public static final ArrayList<CCConsumerAccount> sAccounts = new ArrayList<>();
    /**
     * When not null, this error is returned by every Bridge call, and the calls that would change
     * sAccounts leave it as it is.
     */
    public static CCConsumerError sError;
    /** The activities started by follow, to be destroyed once they finished. */
    private static final Map<Activity, ActivityController<? extends Activity>> sStarted = new HashMap<>();

    private HostApp() {
    }

    public static void reset() {
        sAccounts.clear();
        sError = null;
        sStarted.clear();
        // Clearing the bridge and card formatter on the PaymentManager singleton keeps one test's
        // setup from leaking into the next.
        PaymentManager.getInstance().setApiBridge(null);
        PaymentManager.getInstance().setCardFormatter(null);
    }

    public static CCConsumerAccount account(String token, CCConsumerCardIssuer issuer, String expiry, boolean isDefault) {
        final CCConsumerAccount account = new CCConsumerAccount();
        account.setToken(token);
        account.setAccountType(issuer);
        account.setExpirationDate(expiry);
        account.setDefaultAccount(isDefault);
        // The account also goes into sAccounts, so it is already saved on the host's server.
        sAccounts.add(account);
        return account;
    }

    public static CCConsumerError error(String message) {
        final CCConsumerError error = new CCConsumerError();
        error.setResponseMessage(message);
        return error;
    }

    /** The Intent a host app starts the accounts screen with. */
    public static Intent accountsIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), PaymentAccountsActivity.class)
                .putExtra(PaymentAccountsActivity.API_BRIDGE_IMPL_KEY, new Bridge());
    }

    public static PaymentAccountsActivity openAccounts(Intent intent) {
        // setup brings the activity to resumed, and idle then runs whatever it posted.
        final PaymentAccountsActivity activity = Robolectric.buildActivity(PaymentAccountsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity of type that parent started for a result, as Android would. */
    public static <T extends Activity> T follow(Activity parent, Class<T> type) {
        ShadowActivity.IntentForResult started;
        // Started activities of other classes are skipped until one of class type appears; the
        // assert fails the test if none are left.
        do {
            started = shadowOf(parent).getNextStartedActivityForResult();
            assertTrue("no " + type.getSimpleName() + " started", started != null);
        } while (!type.getName().equals(started.intent.getComponent() == null ? null : started.intent.getComponent().getClassName()));
        final ActivityController<T> controller = Robolectric.buildActivity(type, started.intent).setup();
        sStarted.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /**
     * Once child finished, destroys it and hands its result back to the activity that started it,
     * as Android would.
     */
    public static void returnResult(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        // remove returns the controller that follow stored, so a child that was not started
        // through follow fails here with a NullPointerException before pause, stop and destroy
        // run.
        sStarted.remove(child).pause().stop().destroy();
        // The child's Intent identifies the original request, so parent gets the child's result
        // code and result data as its activity result.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Presses the keys for the digits on field; '<' presses delete. */
    public static void type(EditText field, String keys) {
        for (char key : keys.toCharArray()) {
            final int code = key == '<' ? KeyEvent.KEYCODE_DEL : KeyEvent.KEYCODE_0 + (key - '0');
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    public static void idle() {
        // Moves the main looper's clock forward 500 ms, running every task that comes due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // For work finished on other threads: it polls with real sleeps while idling the looper so
        // callbacks posted to the main thread run, and it fails after 10 s of real time.
        final long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("not done within 10 s", System.currentTimeMillis() < deadline);
            idle();
            Thread.sleep(10);
        }
    }

    /**
     * The host's CCConsumerApiBridge. It answers at once from sAccounts; being one per app, it
     * travels in a Parcel as nothing.
     */
    public static final class Bridge implements CCConsumerApiBridge {

        public static final Creator<Bridge> CREATOR = new Creator<Bridge>() {
            @Override
            public Bridge createFromParcel(Parcel source) {
                return new Bridge();
            }

            @Override
            public Bridge[] newArray(int size) {
                return new Bridge[size];
            }
        };

        @Override
        public void getAccounts(@NonNull CCConsumerApiBridgeCallbacks callbacks) {
            // A copy of the list is handed over, so changes the screen makes to it do not reach
            // sAccounts; the list is sent even when sError is set.
            callbacks.onApiResponse(new CCConsumerApiBridgeGetAccountsResponse(sError, new ArrayList<>(sAccounts)));
        }

        @Override
        public void saveAccountToCustomer(@NonNull CCConsumerAccount account, @NonNull CCConsumerApiBridgeCallbacks callbacks) {
            if (sError == null) {
                // The account joins the list only on success, but the response carries it either
                // way.
                sAccounts.add(account);
            }
            callbacks.onApiResponse(new CCConsumerApiBridgeSaveAccountResponse(sError, account));
        }

        @Override
        public void deleteCustomerAccount(@NonNull CCConsumerAccount account, @NonNull CCConsumerApiBridgeCallbacks callbacks) {
            if (sError == null) {
                // remove matches by equals, so the result depends on how CCConsumerAccount defines
                // equality.
                sAccounts.remove(account);
            }
            callbacks.onApiResponse(new CCConsumerApiBridgeDeleteAccountResponse(sError));
        }

        @Override
        public void updateAccount(@NonNull CCConsumerAccount account, @NonNull CCConsumerApiBridgeCallbacks callbacks) {
            if (sError == null) {
                // For an account with no equal in the list, indexOf gives -1 and set throws
                // IndexOutOfBoundsException.
                sAccounts.set(sAccounts.indexOf(account), account);
            }
            callbacks.onApiResponse(new CCConsumerApiBridgeSaveAccountResponse(sError, account));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }
}
