package com.bralavan.consumersdk.network;

import androidx.annotation.NonNull;

import com.bralavan.consumersdk.CCConsumerApiCallbacks;
import com.bralavan.consumersdk.CCConsumerTokenCallback;
import com.bralavan.consumersdk.domain.CCConsumerCardInfo;
import com.bralavan.consumersdk.domain.request.CCConsumerAndroidPayGetTokenRequest;

 /**
 * Base class for supported requests to the BralaVan API
 */
public abstract class CCConsumerApi {
    /**
     * Sends CCConsumerCardInfo object to be tokenized.
     *@param cardInfo CCConsumerCardInfo object
     *@param callback CCConsumerTokenCallback callback
     *@throws IllegalArgumentException if CCConsumerCardInfo object is null
     */
    public abstract void generateAccountForCard(CCConsumerCardInfo cardInfo, @NonNull CCConsumerTokenCallback callback);

    /**
     *Gets public key used for generating token from Android encrypted data
     *@param callback CCConsumerApiCallbacks callback
     */
    public abstract void getPublicKey(@NonNull CCConsumerApiCallbacks callback);

    /**
     *Retrieves token from encrypted android pay data
     *@param getTokenRequest CCConsumerAndroidPayGetTokenRequest object
     *@param callback CCConsumerApiCallbacks callback
     */
    public abstract void generateTokenFromAndroidPayload(@NonNull CCConsumerAndroidPayGetTokenRequest getTokenRequest, @NonNull CCConsumerApiCallbacks callback);

    /**
     * Sets the endpoint for all request through this api object
     * @param endPoint the endpoint of the BralaVan API
     */
    public abstract void setEndPoint(@NonNull String endPoint);

    /**
     * Enables sdk debug logging
     * @param enabled boolean
     */
    public abstract void setDebugEnabled(boolean enabled);

    /**
     * Gets the sdk version
     * @return String
     */
    @NonNull public abstract String getVersion();

}
