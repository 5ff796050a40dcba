package com.bralavan.consumersdk.network.dataobjects;

import com.bralavan.consumersdk.domain.CCConsumerObject;
import com.bralavan.consumersdk.network.enums.TokenActionType;
import com.bralavan.consumersdk.utils.SdkLogger;
import com.google.gson.annotations.SerializedName;

/**
 * Gson maps the JSON keys "action" and "data" onto mAction and mData. The field names can change
 * freely, but the SerializedName values must match the response.
 */
public class CardSecureResponse extends CCConsumerObject {
    /**
     * Callback prefix text, including its opening parenthesis.
     */
    public static final String JSON_CALLBACK = "processToken(";

    /**
     * Action token action type
     */
    @SerializedName("action")
    private TokenActionType mAction;

    /**
     * Data string
     */
    @SerializedName("data")
    private String mData;

    /**
     * Getter for {@code action} property
     *
     * @return the action
     */
    public TokenActionType getAction() {
        return mAction;
    }

    /**
     * Setter for {@code action} property
     *
     * @param action the action to set
     */
    public void setAction(TokenActionType action) {
        this.mAction = action;
    }

    /**
     * Getter for {@code data} property
     *
     * @return the data
     */
    public String getData() {
        return mData;
    }

    /**
     * Setter for {@code data} property
     *
     * @param data the data to set
     */
    public void setData(String data) {
        this.mData = data;
    }

    @Override
    public String toString() {
        // Field listing comes from SdkLogger.describeObjects, not from hand-written formatting.
        return SdkLogger.describeObjects(this);
    }
}
