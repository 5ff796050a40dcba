/*
 * Performs blocking GET requests for the SDK and wraps each outcome in a ResponseEnvelope; callers
 * here invoke it from AsyncTask workers. get appends the params to the endpoint with UrlBuilder,
 * and openConnection applies the timeouts and headers. parseResponse records the status and reason
 * phrase, reads a 200 body through readStream, strips a JSON callback wrapper and lets Gson map
 * the rest to the requested class. I/O and parse failures come back in the envelope's reference
 * rather than as thrown checked exceptions, and the connection is disconnected after each call.
 */
package com.bralavan.consumersdk.network;

import android.text.TextUtils;

import com.bralavan.consumersdk.domain.CCConsumerObject;
import com.bralavan.consumersdk.network.dataobjects.CardSecureResponse;
import com.bralavan.consumersdk.network.dataobjects.ResponseEnvelope;
import com.bralavan.consumersdk.utils.SdkLogger;
import com.bralavan.consumersdk.utils.UrlBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

final class HttpClient {
    private static final String LOG_TAG = HttpClient.class.getSimpleName();

    /**
     * Connect and read timeouts are 60000 ms each, so a stalled server fails after at most a
     * minute per phase with an IOException that get catches.
     */
    private static HttpURLConnection openConnection(String endPoint, HashMap<String, String> headers) throws IOException {
        URL url = new URL(endPoint);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);
        HttpClient.addHeaders(conn,headers);
        return conn;
    }

    /**
     * Never throws IOException: a bad URL sets reference "Invalid url.", and other I/O failures
     * set the exception message as reference. A non-200 status leaves both payload and reference
     * null. A body Gson can't parse sets its exception message as reference too.
     */
    public static ResponseEnvelope get(String endPoint, HashMap<String,String> headers, HashMap<String, String> params, Class<? extends CCConsumerObject> responseTypeClass) {
        HttpURLConnection conn = null;
        ResponseEnvelope response = null;
        try {
            // Params become part of the URL because every request is a GET; with null params the
            // endpoint is used as given.
            if(params != null) {
                endPoint = UrlBuilder.buildUrl(endPoint, params);
            }

            // A malformed endpoint makes openConnection throw MalformedURLException, which the
            // first catch handles.
            conn = openConnection(endPoint, headers);
            conn.setRequestMethod("GET");
            SdkLogger.logRequest(LOG_TAG, "GET", endPoint, headers);
            response = HttpClient.parseResponse(conn, responseTypeClass);
            // Logging reads fields of the envelope, which parseResponse returns whenever it does
            // not throw.
            SdkLogger.logResponse(LOG_TAG, "GET", conn.getHeaderFields(), response.getStatusCode(), response.getAccountId(), response.getMessage());
        } catch (MalformedURLException e) {
            //Invalid URL
            response = new ResponseEnvelope();
            response.setReference("Invalid url.");
            SdkLogger.logError(LOG_TAG, e.getMessage(), e);

        } catch (IOException | JsonParseException e) {
            //General Error
            SdkLogger.logError(LOG_TAG, e.getMessage(), e);
            response = new ResponseEnvelope();
            response.setReference(e.getMessage());
        } finally {
            // conn is set only once openConnection has succeeded, so failures before that point
            // skip the disconnect.
            if (conn != null)
                conn.disconnect();
        }

        return response;
    }

    private static void addHeaders(HttpURLConnection conn, Map<String,String> headers) {
        if(headers != null){
            for(Map.Entry<String, String> entry : headers.entrySet()){
                conn.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Records the status code and stores the HTTP reason phrase via setAccountId. The body is read
     * and parsed only on 200, so any other status returns an envelope with status and reason but
     * no message or payload.
     */
    private static ResponseEnvelope parseResponse(HttpURLConnection urlConnection, Class<? extends CCConsumerObject> responseTypeClass) {
        ResponseEnvelope response = new ResponseEnvelope();
        try {
            response.setStatusCode(urlConnection.getResponseCode());
            response.setAccountId(urlConnection.getResponseMessage());
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConnection.getInputStream();
                String result = readStream(in);
                response.setMessage(result);


                // An empty body leaves the payload null, which extractError reports as an unknown
                // error.
                if (!TextUtils.isEmpty(result)) {
                    if (result.startsWith(CardSecureResponse.JSON_CALLBACK)) {
                        // unwrap the processToken(...) callback wrapper
                        int begin = CardSecureResponse.JSON_CALLBACK.length();
                        // readStream ends each line with \n, so for a one-line body the last two
                        // characters are the wrapper's closing character and that added newline.
                        int end = result.length() - 2;
                        result = result.substring(begin, end);
                    }

                    // Gson maps the JSON onto whichever CCConsumerObject subclass the caller asked
                    // for; malformed JSON throws JsonParseException, which get handles.
                    Gson gson = new GsonBuilder().create();
                    CCConsumerObject dataType = gson.fromJson(result, responseTypeClass);
                    response.setPayload(dataType);
                }
            }
        } catch (Throwable e) {
            // Rethrows the original throwable without wrapping, so IOException and
            // JsonParseException still reach the catch blocks in get, while other unchecked
            // exceptions propagate to its caller.
            throw lombok.Lombok.sneakyThrow(e);
        }
        return response;
    }

    /**
     * Reads line by line, so original line endings become \n and a trailing \n follows the last
     * line; the reader and the stream are closed only after a complete read.
     */
    private static String readStream(InputStream is) throws IOException {
        InputStreamReader reader = new InputStreamReader(is);
        BufferedReader bufferedReader = new BufferedReader(reader);
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ( (line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line).append("\n");
        }
        bufferedReader.close();
        is.close();
        return stringBuilder.toString();
    }
}
