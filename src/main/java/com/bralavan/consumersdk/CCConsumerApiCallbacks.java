package com.bralavan.consumersdk;

import androidx.annotation.NonNull;

import com.bralavan.consumersdk.domain.response.CCConsumerApiResponse;

/**
 * Shared listener for CCConsumerApi calls; callers check the concrete response type with
 * instanceof, as requestPublicKey does.
 */
public interface CCConsumerApiCallbacks {

    /**
     * Main method to call back user after execution of operation. Use instanceof to check the type of response
     * that will be received as parameter.
     *
     * @param response The response from the requested operation.
     */
    void onApiResponse(@NonNull CCConsumerApiResponse response);

}
