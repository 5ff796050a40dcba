/*
 * Single callback through which each bridge operation hands its result back to the host.
 */
package com.bralavan.consumersdk;

import androidx.annotation.NonNull;

import com.bralavan.consumersdk.domain.response.CCConsumerApiBridgeResponse;

public interface CCConsumerApiBridgeCallbacks {

    void onApiResponse(@NonNull CCConsumerApiBridgeResponse response);

}
