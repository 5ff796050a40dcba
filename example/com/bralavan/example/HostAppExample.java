/*
 * Runs as a JUnit test under Robolectric. It first picks the token end point: the
 * tokenizer.endpoint property if set, or else a local TokenizerServer started here. It tokenizes
 * two cards through CCConsumer's API, fills MemoryBridge's static account list with the results
 * and marks the first one as default. It then launches PaymentAccountsActivity with a MemoryBridge
 * in its intent and prints the texts the screen's views show. The order matters: the end point is
 * set before tokenizing, and the list is filled before the screen asks for accounts.
 */
package com.bralavan.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bralavan.ccconsumersdk.R;
import com.bralavan.consumersdk.CCConsumer;
import com.bralavan.consumersdk.CCConsumerApiBridge;
import com.bralavan.consumersdk.CCConsumerApiBridgeCallbacks;
import com.bralavan.consumersdk.CCConsumerTokenCallback;
import com.bralavan.consumersdk.domain.CCConsumerAccount;
import com.bralavan.consumersdk.domain.CCConsumerCardInfo;
import com.bralavan.consumersdk.domain.CCConsumerError;
import com.bralavan.consumersdk.domain.response.CCConsumerApiBridgeDeleteAccountResponse;
import com.bralavan.consumersdk.domain.response.CCConsumerApiBridgeGetAccountsResponse;
import com.bralavan.consumersdk.domain.response.CCConsumerApiBridgeSaveAccountResponse;
import com.bralavan.consumersdk.enums.CCConsumerExpirationDateSeparator;
import com.bralavan.consumersdk.views.payment.accounts.PaymentAccountsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import tokenizer.TokenizerServer;

/**
 * A host app's part, run under Robolectric (the Android host here): it points CCConsumer at the
 * token server (the tokenizer stand-in, or the end point given by -Dtokenizer.endpoint), saves
 * two cards in its own in-memory "server", opens the accounts screen with its bridge and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        // When the property is set, no local server is started, and `server` stays null for the
        // rest of the method.
        String endPoint = System.getProperty("tokenizer.endpoint");
        final TokenizerServer server = endPoint == null ? TokenizerServer.start(0) : null;
        if (server != null) {
            // The URL uses the loopback address, the port the started server reports, and the
            // fixed path /cardsecure/cs.
            endPoint = "http://127.0.0.1:" + server.getPort() + "/cardsecure/cs";
        }
        // This is set before the tokenize calls below, which use the same getInstance().getApi()
        // object.
        CCConsumer.getInstance().getApi().setEndPoint(endPoint);
        System.out.println("Token server: " + endPoint);

        // The host's server saves the cards its users add: here two, tokenized first.
        MemoryBridge.sAccounts.add(tokenize("4111111111111111", "12/30"));
        // The list order is the insertion order, so index 0 is the first card added above.
        MemoryBridge.sAccounts.add(tokenize("5105105105105100", "06/31"));
        // The flag is set on the account object held in the list, after tokenizing, so the bridge
        // hands it to the screen already marked.
        MemoryBridge.sAccounts.get(0).setDefaultAccount(true);

        // The bridge travels as an intent extra. If it gets parcelled, CREATOR builds a new
        // MemoryBridge that still reads the same static sAccounts.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentAccountsActivity.class)
                .putExtra(PaymentAccountsActivity.API_BRIDGE_IMPL_KEY, new MemoryBridge());
        // Robolectric's setup() drives the activity through create, start, post-create, resume and
        // visible before get() returns it.
        final PaymentAccountsActivity screen = Robolectric.buildActivity(PaymentAccountsActivity.class, intent).setup().get();
        // Runs the tasks queued on the main looper, such as posted callbacks and layout, so the
        // views hold their data before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + text(screen.findViewById(R.id.button_title)));
        final RecyclerView list = screen.findViewById(R.id.recycler_view_accounts);
        // getChildCount counts only the row views attached to the RecyclerView, not the adapter's
        // item count.
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            final View isDefault = row.findViewById(R.id.text_view_account_default);
            System.out.println("  " + text(row.findViewById(R.id.text_view_account_type)) + " "
                    + text(row.findViewById(R.id.text_view_account_last_four))
                    + (isDefault.getVisibility() == View.VISIBLE ? " (" + text(isDefault) + ")" : ""));
        }
        System.out.println("Buttons: " + text(screen.findViewById(R.id.button_add_new_card)) + ", "
                + text(screen.findViewById(R.id.button_edit)));
        // The server is stopped only when this method started it; an external end point is left
        // alone.
        if (server != null) {
            server.stop();
        }
    }

    private static String text(View view) {
        // The cast throws ClassCastException if the found view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    /**
     * Tokenizing is asynchronous. The result arrives through the callback, and the loop below
     * waits for it, then returns the account built by the API.
     */
    private static CCConsumerAccount tokenize(String cardNumber, String expiry) throws InterruptedException {
        final CCConsumerCardInfo card = new CCConsumerCardInfo();
        card.setCardNumber(cardNumber);
        card.setExpirationDate(expiry);
        card.setCCConsumerExpirationDateSeparator(CCConsumerExpirationDateSeparator.SLASH_SHORT);
        // A one-element array lets the anonymous callback store a value, since captured locals
        // must be effectively final.
        final CCConsumerAccount[] result = new CCConsumerAccount[1];
        CCConsumer.getInstance().getApi().generateAccountForCard(card, new CCConsumerTokenCallback() {
            @Override
            public void onCCConsumerTokenResponse(@NonNull CCConsumerAccount account) {
                result[0] = account;
            }

            @Override
            public void onCCConsumerTokenResponseError(@NonNull CCConsumerError error) {
                // The error is rethrown from inside the callback, on whatever thread delivers it.
                throw new IllegalStateException(error.getResponseMessage());
            }
        });
        // Each pass idles the main looper, so a response posted there gets delivered, then sleeps
        // 10 ms before checking again.
        while (result[0] == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }

    /**
     * The host's CCConsumerApiBridge over its in-memory accounts. There is one per app, so it
     * travels in a Parcel as nothing.
     */
    public static final class MemoryBridge implements CCConsumerApiBridge {

        /**
         * The list is static, so every MemoryBridge, including one rebuilt by CREATOR, works on
         * the same accounts. It has no synchronization.
         */
        static final ArrayList<CCConsumerAccount> sAccounts = new ArrayList<>();

        /**
         * createFromParcel ignores the parcel, which matches writeToParcel writing nothing.
         */
        public static final Creator<MemoryBridge> CREATOR = new Creator<MemoryBridge>() {
            @Override
            public MemoryBridge createFromParcel(Parcel source) {
                return new MemoryBridge();
            }

            @Override
            public MemoryBridge[] newArray(int size) {
                return new MemoryBridge[size];
            }
        };

        @Override
        public void getAccounts(@NonNull CCConsumerApiBridgeCallbacks callbacks) {
            // The callback receives a copy of the list and runs before this method returns. Later
            // add or remove calls do not change the copy.
            callbacks.onApiResponse(new CCConsumerApiBridgeGetAccountsResponse(null, new ArrayList<>(sAccounts)));
        }

        @Override
        public void saveAccountToCustomer(@NonNull CCConsumerAccount account, @NonNull CCConsumerApiBridgeCallbacks callbacks) {
            // Appends without checking for duplicates; the same account added twice shows up
            // twice.
            sAccounts.add(account);
            callbacks.onApiResponse(new CCConsumerApiBridgeSaveAccountResponse(null, account));
        }

        @Override
        public void deleteCustomerAccount(@NonNull CCConsumerAccount account, @NonNull CCConsumerApiBridgeCallbacks callbacks) {
            // remove(Object) matches by equals and removes only the first match. An absent account
            // leaves the list unchanged, and the callback is still called.
            sAccounts.remove(account);
            callbacks.onApiResponse(new CCConsumerApiBridgeDeleteAccountResponse(null));
        }

        @Override
        public void updateAccount(@NonNull CCConsumerAccount account, @NonNull CCConsumerApiBridgeCallbacks callbacks) {
            // indexOf matches by equals. If the account is not in the list it returns -1, and set
            // then throws IndexOutOfBoundsException before the callback runs.
            sAccounts.set(sAccounts.indexOf(account), account);
            callbacks.onApiResponse(new CCConsumerApiBridgeSaveAccountResponse(null, account));
        }

        @Override
        public int describeContents() {
            // Returns 0 because the parcel carries no file descriptors.
            return 0;
        }

        /**
         * Writes nothing; the bridge's state lives only in the static list.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }
}
