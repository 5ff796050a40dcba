package com.bralavan.consumersdk.network.dataobjects;

import com.bralavan.consumersdk.domain.CCConsumerObject;
import com.bralavan.consumersdk.utils.SdkLogger;

/**
 * Property names and backing fields do not line up. reference holds the account id and message
 * holds the status code. reference2 and message2 back getReference and getMessage.
 */
public class ResponseEnvelope {

    private String reference;
    private int message;
    private String reference2;
    private String message2;
    private CCConsumerObject payload;

    public String getReference() {
        return reference2;
    }

    public void setReference(String reference) {
        this.reference2 = reference;
    }

    public String getMessage() {
        return message2;
    }

    public void setMessage(String message) {
        this.message2 = message;
    }

    public CCConsumerObject getPayload() {
        return payload;
    }

    public void setPayload(CCConsumerObject payload) {
        this.payload = payload;
    }

    public String getAccountId() {
        return reference;
    }

    public void setAccountId(String id) {
        this.reference = id;
    }

    /**
     * Reads 0 until set, since the field is a primitive int.
     */
    public int getStatusCode() {
        return message;
    }

    public void setStatusCode(int code) {
        this.message = code;
    }

    @Override
    public String toString() {
        return SdkLogger.describeObjects(this);
    }
}
