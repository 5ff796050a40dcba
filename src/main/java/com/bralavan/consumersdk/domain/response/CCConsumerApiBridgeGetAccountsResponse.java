/*
 * Returns the accounts fetched through the bridge layer alongside an optional error, both set by
 * the two-argument constructor or by the setters.
 */
package com.bralavan.consumersdk.domain.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bralavan.consumersdk.domain.CCConsumerAccount;
import com.bralavan.consumersdk.domain.CCConsumerError;

import java.util.ArrayList;

public class CCConsumerApiBridgeGetAccountsResponse extends CCConsumerApiBridgeResponse {

    private CCConsumerError mCCConsumerError;
    private ArrayList<CCConsumerAccount> mCCConsumerAccounts;

    /**
     * The list is stored as passed, not copied, so later changes made by the caller show through
     * the getter.
     */
    public CCConsumerApiBridgeGetAccountsResponse(@Nullable CCConsumerError ccConsumerError, @NonNull ArrayList<CCConsumerAccount> ccConsumerAccounts) {
        super();

        mCCConsumerError = ccConsumerError;
        mCCConsumerAccounts = ccConsumerAccounts;
    }

    public CCConsumerApiBridgeGetAccountsResponse() {
        super();
    }

    /**
     * Marked Nullable even though the constructor demands a list, because the no-argument
     * constructor and setCCConsumerAccounts can both leave it null.
     */
    @Nullable
    public ArrayList<CCConsumerAccount> getCCConsumerAccounts() {
        return mCCConsumerAccounts;
    }

    public void setCCConsumerAccounts(@Nullable ArrayList<CCConsumerAccount> CCConsumerAccounts) {
        mCCConsumerAccounts = CCConsumerAccounts;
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
