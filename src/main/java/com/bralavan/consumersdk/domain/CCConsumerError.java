package com.bralavan.consumersdk.domain;

import com.bralavan.consumersdk.utils.SdkLogger;

/**
 * An error from the API or from the host's bridge: the HTTP status code, when there is one, and a
 * message.
 */
public class CCConsumerError extends CCConsumerObject {

    private int mResponseCode;
    private String mResponseMessage;

    public int getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    public String getResponseMessage() {
        return mResponseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        mResponseMessage = responseMessage;
    }

    @Override
    public String toString() {
        return SdkLogger.describeObjects(this);
    }
}
