package com.bralavan.consumersdk.utils;

import com.bralavan.consumersdk.domain.CCConsumerError;
import com.bralavan.consumersdk.network.dataobjects.ResponseEnvelope;

/**
 * Factory class to create {@link CCConsumerError} object.
 *
 */

public class ErrorFactory {
    /**
     * Create {@link CCConsumerError} object from API {@link ResponseEnvelope}.
     *
     * @param responseEnvelope response object received from server.
     * @return {@link CCConsumerError}
     */
    public static CCConsumerError fromApiResponse(ResponseEnvelope responseEnvelope) {
        // responseEnvelope must not be null. Its status code becomes the error's response code.
        CCConsumerError ccConsumerError = new CCConsumerError();
        ccConsumerError.setResponseCode(responseEnvelope.getStatusCode());
        ccConsumerError.setResponseMessage(responseEnvelope.getAccountId());

        return ccConsumerError;
    }

    /**
     * Builds an error that carries only a message. The response code keeps whatever default
     * CCConsumerError gives it.
     */
    public static CCConsumerError fromMessage(String message) {
        CCConsumerError ccConsumerError = new CCConsumerError();
        ccConsumerError.setResponseMessage(message);

        return ccConsumerError;
    }
}
