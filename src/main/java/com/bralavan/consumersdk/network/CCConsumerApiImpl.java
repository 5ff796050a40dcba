/*
 * Implements the consumer API by turning each request into a GET query with an action code and
 * payload, run on an AsyncTask, and turning the returned envelope into callback results. Each
 * request method builds a params map, calls HttpClient.get in doInBackground against the shared
 * endPoint field, then in onPostExecute applies extractError and checks the payload for the ER
 * action. Card and raw-data tokenization share handleTokenResponse and report through a token
 * callback. Public key and Android Pay requests build response objects that always go to
 * onApiResponse, carrying an error when one is found. The endPoint field starts null, so
 * setEndPoint has to be called before any request.
 */
package com.bralavan.consumersdk.network;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bralavan.consumersdk.CCConsumerApiCallbacks;
import com.bralavan.consumersdk.CCConsumerTokenCallback;
import com.bralavan.consumersdk.domain.CCConsumerAccount;
import com.bralavan.consumersdk.domain.CCConsumerCardInfo;
import com.bralavan.consumersdk.domain.CCConsumerError;
import com.bralavan.consumersdk.domain.request.CCConsumerAndroidPayGetTokenRequest;
import com.bralavan.consumersdk.domain.response.CCConsumerApiAndroidPayTokenResponse;
import com.bralavan.consumersdk.domain.response.CCConsumerApiPublicKeyResponse;
import com.bralavan.consumersdk.network.dataobjects.CardSecureResponse;
import com.bralavan.consumersdk.network.dataobjects.ResponseEnvelope;
import com.bralavan.consumersdk.network.enums.TokenActionType;
import com.bralavan.consumersdk.utils.ErrorFactory;
import com.bralavan.consumersdk.utils.FieldReader;
import com.bralavan.consumersdk.utils.SdkLogger;

import java.util.HashMap;

class CCConsumerApiImpl extends CCConsumerApi implements CardDataTokenizer {
    /**
     * Base URL for every request; package-private, null until setEndPoint, and shared by all tasks
     * started from this instance.
     */
    String endPoint;
    private static String LOG_TAG = CCConsumerApiImpl.class.getSimpleName();

    @Override
    public void generateAccountForCard(final CCConsumerCardInfo cardInfo, @NonNull final CCConsumerTokenCallback callback) {
        // Only a null card is rejected, synchronously on the caller's thread, and no request is
        // started in that case.
        if(cardInfo == null){
            throw new IllegalArgumentException("User Card object must not be null!");
        }
        SdkLogger.logDebug(LOG_TAG, "[Card Object created]::" + cardInfo.toString());

        final HashMap<String, String> params = new HashMap<>();
        params.put("action", TokenActionType.CE.toString());
        // The card number is read from the private field mCardNumber through FieldReader and cast
        // to String; the other card fields are not sent and are copied into the account only after
        // a successful response.
        params.put("data", (String) FieldReader.getPrivateField(cardInfo, "mCardNumber"));
        params.put("type", "json");

        // AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread,
        // so the callback fires on the main thread.
        new AsyncTask<Void, Void, ResponseEnvelope>(){
            @Override protected ResponseEnvelope doInBackground(Void... voids) {
                // endPoint is read when the task runs, which means setEndPoint must come before
                // this call.
                return HttpClient.get(endPoint, null, params, CardSecureResponse.class);
            }

            @Override protected void onPostExecute(ResponseEnvelope responseEnvelope) {
                super.onPostExecute(responseEnvelope);
                // quiet is false here, so a successful account is logged when debug logging is on.
                handleTokenResponse(cardInfo, responseEnvelope, callback, false);
            }
        }.execute();
    }



    @Override
    public void tokenizeRawData(@NonNull String rawData, @NonNull final CCConsumerTokenCallback callback) {
        final HashMap<String, String> params = new HashMap<>();
        // Same request shape as card tokenization, but with action CZ and the caller's string sent
        // unchanged as data.
        params.put("action", TokenActionType.CZ.toString());
        params.put("data", rawData);
        params.put("type", "json");

        new AsyncTask<Void, Void, ResponseEnvelope>(){
            @Override protected ResponseEnvelope doInBackground(Void... voids) {
                return HttpClient.get(endPoint, null, params, CardSecureResponse.class);
            }

            @Override protected void onPostExecute(ResponseEnvelope responseEnvelope) {
                super.onPostExecute(responseEnvelope);
                // There is no card info, so the account carries only the token; quiet suppresses
                // the account log line, though errors are still logged.
                handleTokenResponse(null, responseEnvelope, callback, true);
            }
        }.execute();
    }

    /**
     * Turns a tokenization envelope into exactly one callback call: onCCConsumerTokenResponseError
     * when any error is found, otherwise onCCConsumerTokenResponse. The payload is cast to
     * CardSecureResponse, the class both callers request.
     */
    private void handleTokenResponse(@Nullable final CCConsumerCardInfo cardInfo, ResponseEnvelope responseEnvelope, CCConsumerTokenCallback callback, boolean quiet) {
        CCConsumerAccount account = null;
        CCConsumerError error;

        error = extractError(responseEnvelope);
        // The ER check runs only when extractError found nothing, which means the payload is
        // non-null; an ER payload's data is the server's error text, so data X yields the message
        // "Card Secure response error: X".
        if(error == null && TokenActionType.ER.equals(((CardSecureResponse)responseEnvelope.getPayload()).getAction())){
            error = ErrorFactory.fromMessage("Card Secure response error: " + ((CardSecureResponse)responseEnvelope.getPayload()).getData());
        }

        if(error == null){
            // We have token data; card details are copied when available
            final CardSecureResponse response = (CardSecureResponse) responseEnvelope.getPayload();
            account = new CCConsumerAccount();
            // On success the token is the payload's data string.
            account.setToken(response.getData());
            if(cardInfo != null) {
                account.setAccountType(cardInfo.getAccountType());
                account.setPostalCode(cardInfo.getPostalCode());
                // The expiration date is copied in its separator-free form.
                account.setExpirationDate(cardInfo.getExpirationDateWithoutSeparator());
            }
        }

        if(error != null){
            SdkLogger.logDebug(LOG_TAG, "[Error Tokenizing data]::" + error.toString());
            callback.onCCConsumerTokenResponseError(error);
        } else {
            if(!quiet) {
                SdkLogger.logDebug(LOG_TAG, "[Account created]::" + account.toString());
            }
            callback.onCCConsumerTokenResponse(account);
        }
    }

    /**
     * Checks transport failure before payload content. A reference means HttpClient caught an
     * exception or a bad URL. A null payload without a reference means a non-200 status or an
     * empty body: a 500 gives statusCode 500, no payload, and an error from fromApiResponse.
     * Returns null when a payload is present, leaving the action check to the caller. The envelope
     * must be non-null.
     */
    CCConsumerError extractError(@NonNull ResponseEnvelope responseEnvelope) {
        CCConsumerError error = null;
        if(responseEnvelope.getReference() != null){
            //found error on API exception
            error = ErrorFactory.fromMessage(responseEnvelope.getReference());
        } else if(responseEnvelope.getPayload() == null){
            //Unknown error
            error = ErrorFactory.fromApiResponse(responseEnvelope);
        }
        return error;
    }

    @Override
    public void getPublicKey(@NonNull final CCConsumerApiCallbacks callback) {
        final HashMap<String, String> params = new HashMap<>();
        // KG asks for the key; data is sent empty and encryptionHandler is fixed to
        // EC_ANDROID_PAY.
        params.put("action", TokenActionType.KG.toString());
        params.put("encryptionHandler", "EC_ANDROID_PAY");
        params.put("data", "");
        params.put("type", "json");

        new AsyncTask<Void, Void, ResponseEnvelope>(){
            @Override protected ResponseEnvelope doInBackground(Void... voids) {
                return HttpClient.get(endPoint, null,
                        params,
                        CCConsumerApiPublicKeyResponse.class);
            }

            @Override protected void onPostExecute(ResponseEnvelope responseEnvelope) {
                super.onPostExecute(responseEnvelope);

                CCConsumerError error;

                error = extractError(responseEnvelope);
                // An empty response is made up front so the error path still has an object to
                // carry the error.
                CCConsumerApiPublicKeyResponse response = new CCConsumerApiPublicKeyResponse();
                if(error == null && TokenActionType.ER.equals(((CCConsumerApiPublicKeyResponse)responseEnvelope.getPayload()).getAction())){
                    // For an ER action the public key field holds the server's error text, which
                    // goes into the message.
                    error = ErrorFactory.fromMessage("Card Secure response error: " + ((CCConsumerApiPublicKeyResponse)responseEnvelope.getPayload()).getPublicKey());
                }
                if(error == null) {
                    response = (CCConsumerApiPublicKeyResponse) responseEnvelope.getPayload();
                    SdkLogger.logPublicKey(LOG_TAG, response);
                } else {
                    SdkLogger.logDebug(LOG_TAG, "[Error Retrieving public key]::" + error.toString());
                    response.setCCConsumerError(error);
                }

                //do this always, error or not
                callback.onApiResponse(response);
            }
        }.execute();
    }

    @Override
    public void generateTokenFromAndroidPayload(final @NonNull CCConsumerAndroidPayGetTokenRequest getTokenRequest, final @NonNull CCConsumerApiCallbacks callback) {
        final HashMap<String,String> params = new HashMap<>();
        // The encrypted message goes as data, the ephemeral public key as eckey and the tag as
        // echash, with ectype fixed to android.
        params.put("action", TokenActionType.CR.toString());
        params.put("data", getTokenRequest.getEncryptedMessage());
        params.put("ectype", "android");
        params.put("eckey", getTokenRequest.getEphemeralPublicKey());
        params.put("echash", getTokenRequest.getTag());
        params.put("type", "json");



        new AsyncTask<Void, Void, ResponseEnvelope>() {
            @Override protected ResponseEnvelope doInBackground(Void... voids) {
                return HttpClient.get(endPoint, null,
                        params,
                        CardSecureResponse.class);
            }

            @Override protected void onPostExecute(ResponseEnvelope responseEnvelope) {
                super.onPostExecute(responseEnvelope);

                CCConsumerError error;

                error = extractError(responseEnvelope);
                // As in getPublicKey, the callback always receives this object; callers tell
                // success from failure by whether an error was set.
                CCConsumerApiAndroidPayTokenResponse response = new CCConsumerApiAndroidPayTokenResponse();
                if(error == null && TokenActionType.ER.equals(((CardSecureResponse)responseEnvelope.getPayload()).getAction())){
                    error = ErrorFactory.fromMessage("Card Secure response error: " + ((CardSecureResponse)responseEnvelope.getPayload()).getData());
                }
                if(error == null) {
                    // The token is the data field of the CardSecureResponse payload; for ER
                    // responses that same field holds the error text instead.
                    response.setToken(((CardSecureResponse)responseEnvelope.getPayload()).getData());
                    SdkLogger.logDebug(LOG_TAG, "[Token generated from encrypted Android Pay data]::[" + response.getToken() + "]");
                } else {
                    SdkLogger.logDebug(LOG_TAG, "[Error tokenizing encrypted android pay data]::[" + error.toString() + "]");
                    response.setCCConsumerError(error);
                }

                callback.onApiResponse(response);
            }
        }.execute();
    }

    @Override
    public void setEndPoint(@NonNull String endPoint) {
        // Only stores the value; tasks that have not yet reached doInBackground also pick it up,
        // since they read the field when they run.
        this.endPoint = endPoint;
    }

    @Override
    public void setDebugEnabled(boolean enabled) {
        // Goes through the static SdkLogger rather than through state on this instance.
        SdkLogger.setLoggingEnabled(enabled);
    }

    @Override
    @NonNull
    public String getVersion() {
        return "3.0.1";
    }
}
