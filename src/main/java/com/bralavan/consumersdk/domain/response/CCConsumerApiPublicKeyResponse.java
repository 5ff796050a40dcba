/*
 * Holds a public key from the API, the token action it applies to and an optional error, filled by
 * Gson from the JSON keys action, data and error.
 */
package com.bralavan.consumersdk.domain.response;

import androidx.annotation.Nullable;

import com.bralavan.consumersdk.domain.CCConsumerError;
import com.bralavan.consumersdk.network.enums.TokenActionType;
import com.google.gson.annotations.SerializedName;

public class CCConsumerApiPublicKeyResponse extends CCConsumerApiResponse {

    /**
     * Gson turns the action string into a TokenActionType constant during deserialization; an
     * unrecognized value leaves the field null.
     */
    @SerializedName("action")
    private TokenActionType mAction;
    @SerializedName("data")
    private String mPublicKey;
    @SerializedName("error")
    private CCConsumerError mCCConsumerError;

    public TokenActionType getAction() {
        return mAction;
    }

    public void setAction(TokenActionType action) {
        mAction = action;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public void setPublicKey(String publicKey) {
        mPublicKey = publicKey;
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
