/*
 * Plain mutable holder for an account id, a numeric status code, a reference, a message and a
 * payload object, each read and written through its own getter and setter. toString delegates to
 * SdkLogger.describeObjects, so all five fields appear in log output.
 */
package com.bralavan.consumersdk.network.dataobjects;

import com.bralavan.consumersdk.domain.CCConsumerObject;
import com.bralavan.consumersdk.utils.SdkLogger;

/**
 * Each property is kept in the field of its name.
 */
public class ResponseEnvelope {

    private String accountId;
    /**
     * A primitive int, so it reads 0 until setStatusCode is called.
     */
    private int statusCode;
    private String reference;
    private String message;
    /**
     * Declared as the base type CCConsumerObject, so any subclass instance can be stored, and
     * getPayload returns it only as that base type.
     */
    private CCConsumerObject payload;

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public CCConsumerObject getPayload() {
        return payload;
    }

    public void setPayload(CCConsumerObject payload) {
        this.payload = payload;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String id) {
        this.accountId = id;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int code) {
        this.statusCode = code;
    }

    @Override
    public String toString() {
        return SdkLogger.describeObjects(this);
    }
}
