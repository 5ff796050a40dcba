package com.bralavan.consumersdk;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.bralavan.consumersdk.domain.CCConsumerAccount;

/**
 * Server-side account operations. Each call returns nothing; its outcome arrives through the
 * callbacks object passed in.
 * The host's implementation travels to the screens in an Intent, so it is a Parcelable.
 */
public interface CCConsumerApiBridge extends Parcelable {

    /**
     * The result is delivered to callbacks.onApiResponse, not returned.
     */
    void getAccounts(@NonNull CCConsumerApiBridgeCallbacks callbacks);
    
    /**
     * Save account to server
     */
    void saveAccountToCustomer(@NonNull CCConsumerAccount account, @NonNull final CCConsumerApiBridgeCallbacks callbacks);

    /**
     * Delete customer account from server. The result is returned via callback.
     *
     * @param account      The account to be deleted.
     * @param callbackBase The callback interface.
     */
    void deleteCustomerAccount(@NonNull CCConsumerAccount account, @NonNull final CCConsumerApiBridgeCallbacks callbackBase);

    /**
     * Update Account in Server.
     *
     * @param account      The composed account to change fields.
     * @param callbackBase The {@link CCConsumerApiBridgeCallbacks}.
     */
    void updateAccount(@NonNull CCConsumerAccount account, @NonNull final CCConsumerApiBridgeCallbacks callbackBase);

}
