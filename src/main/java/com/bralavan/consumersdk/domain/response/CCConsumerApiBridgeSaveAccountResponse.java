/*
 * Returns the account produced by a save through the bridge layer together with an optional error.
 * Unlike the accounts response, both constructor arguments may be null, so callers must check each
 * getter.
 */
package com.bralavan.consumersdk.domain.response;

import androidx.annotation.Nullable;

import com.bralavan.consumersdk.domain.CCConsumerAccount;
import com.bralavan.consumersdk.domain.CCConsumerError;

public class CCConsumerApiBridgeSaveAccountResponse extends CCConsumerApiBridgeResponse {
    private CCConsumerError mCCConsumerError;
    private CCConsumerAccount mCCConsumerAccount;

    public CCConsumerApiBridgeSaveAccountResponse(@Nullable CCConsumerError ccConsumerError, @Nullable CCConsumerAccount ccConsumerAccount) {
        super();

        mCCConsumerError = ccConsumerError;
        mCCConsumerAccount = ccConsumerAccount;
    }

    /**
     * Starts with both the account and the error null until the setters fill them.
     */
    public CCConsumerApiBridgeSaveAccountResponse() {
        super();
    }

    @Nullable
    public CCConsumerAccount getCCConsumerAccount() {
        return mCCConsumerAccount;
    }

    /**
     * Stores the reference as given, so passing null here clears any account set earlier.
     */
    public void setCCConsumerAccount(@Nullable CCConsumerAccount CCConsumerAccount) {
        mCCConsumerAccount = CCConsumerAccount;
    }

    @Nullable
    @Override
    public CCConsumerError getCCConsumerError() {
        return mCCConsumerError;
    }

    @Override
    public void setCCConsumerError(@Nullable CCConsumerError CCConsumerError) {
        mCCConsumerError = CCConsumerError;
    }
}
