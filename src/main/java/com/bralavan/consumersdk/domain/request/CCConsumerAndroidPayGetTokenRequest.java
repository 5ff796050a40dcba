/*
 * Holds the three strings that make up an encrypted payment payload and maps them to the JSON keys
 * encryptedMessage, ephemeralPublicKey and tag through Gson. Callers either pass all three to the
 * full constructor or build an empty instance and fill it with the setters.
 */
package com.bralavan.consumersdk.domain.request;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class CCConsumerAndroidPayGetTokenRequest {

    @SerializedName("encryptedMessage")
    private String mEncryptedMessage;
    @SerializedName("ephemeralPublicKey")
    private String mEphemeralPublicKey;
    @SerializedName("tag")
    private String mTag;

    public CCConsumerAndroidPayGetTokenRequest(@NonNull String encryptedMessage, @NonNull String ephemeralPublicKey, @NonNull String tag) {
        this.mEncryptedMessage = encryptedMessage;
        this.mEphemeralPublicKey = ephemeralPublicKey;
        this.mTag = tag;
    }

    /**
     * Leaves all three fields null until the setters run, so the NonNull getters only hold once
     * each one has been set.
     */
    public CCConsumerAndroidPayGetTokenRequest() {
        super();
    }

    @NonNull
    public String getEncryptedMessage() {
        return mEncryptedMessage;
    }

    public void setEncryptedMessage(@NonNull String encryptedMessage) {
        mEncryptedMessage = encryptedMessage;
    }

    @NonNull
    public String getEphemeralPublicKey() {
        return mEphemeralPublicKey;
    }

    public void setEphemeralPublicKey(@NonNull String ephemeralPublicKey) {
        mEphemeralPublicKey = ephemeralPublicKey;
    }

    @NonNull
    public String getTag() {
        return mTag;
    }

    public void setTag(@NonNull String tag) {
        mTag = tag;
    }
}
