/*
 * Reports the outcome of deleting an account through the bridge layer. The only payload is an
 * optional consumer error, which either constructor may leave null; the no-argument form starts
 * with it unset.
 */
package com.bralavan.consumersdk.domain.response;

import androidx.annotation.Nullable;

import com.bralavan.consumersdk.domain.CCConsumerError;

public class CCConsumerApiBridgeDeleteAccountResponse extends CCConsumerApiBridgeResponse {

    private CCConsumerError mCCConsumerError;

    public CCConsumerApiBridgeDeleteAccountResponse(@Nullable CCConsumerError ccConsumerError) {
        super();

        mCCConsumerError = ccConsumerError;
    }

    public CCConsumerApiBridgeDeleteAccountResponse() {
        super();
    }

    @Override
    @Nullable
    public CCConsumerError getCCConsumerError() {
        return mCCConsumerError;
    }

    @Override
    public void setCCConsumerError(@Nullable CCConsumerError CCConsumerError) {
        mCCConsumerError = CCConsumerError;
    }
}
