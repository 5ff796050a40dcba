package com.bralavan.consumersdk;

import androidx.annotation.NonNull;

import com.bralavan.consumersdk.domain.CCConsumerAccount;
import com.bralavan.consumersdk.domain.CCConsumerError;

/**
 * Tokenization listener with separate success and error methods; both arguments are annotated
 * non-null.
 */
public interface CCConsumerTokenCallback {
    /**
     * Callback method with the tokenized account.
     *
     * @param ccConsumerAccount The tokenized account
     */
    void onCCConsumerTokenResponse(@NonNull CCConsumerAccount ccConsumerAccount);

    /**
     * Callback method to be notified of the response.
     *
     * @param ccConsumerError Api Error Response
     */
    void onCCConsumerTokenResponseError(@NonNull CCConsumerError ccConsumerError);
}
