/*
 * Writes SDK diagnostics to logcat under two gates: a runtime switch set by setLoggingEnabled,
 * which is off by default, and a build-derived LogLevel. Errors are logged unconditionally, while
 * plain debug lines and the Play Services wallet and connection summaries need only the switch.
 * Masked-versus-real strings, HTTP request and response dumps, hashtables and the full wallet
 * token need LogLevel.DEBUG as well. The HTTP and wallet paths build one multi-line StringBuilder
 * per call through private append and toString helpers and emit it as a single Log.d entry.
 * describeObjects renders objects' declared fields into a JSON-like string without logging it.
 */
package com.bralavan.consumersdk.utils;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bralavan.ccconsumersdk.SdkBuildConfig;
import com.bralavan.consumersdk.domain.response.CCConsumerApiPublicKeyResponse;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class SdkLogger {

    /**
     * Checked, directly or through isDebugEnabled, by every public log method except logError. It
     * is static, so one setting covers the whole process.
     */
    private static boolean loggingEnabled = false;
    /**
     * Taken from the build configuration when the class loads, and no method in this class changes
     * it; only DEBUG unlocks the paths guarded by isDebugEnabled.
     */
    private static LogLevel logLevel = SdkBuildConfig.buildType;

    /**
     * tag is used as the Log tag and message as the logged text.
     */
    public static void logDebug(@NonNull String tag, String message) {
        // Needs only the runtime switch, not the DEBUG level.
        if (loggingEnabled) {
            Log.d(tag, message);
        }
    }

    public static void logMasked(@NonNull String tag,
                                 @NonNull String data,
                                 @NonNull String maskedData) {
        // Gated on DEBUG as well as the switch, and both values go into one line; e.g. data "1234"
        // with masked "**34" logs [Masked String]::[**34]::[Real String]::[1234].
        if (isDebugEnabled()) {
            Log.d(tag, "[Masked String]::[" + maskedData + "]::[Real String]::[" + data + "]");
        }
    }

    public static void logError(String tag, String message, Exception e) {
        // Not gated at all: errors reach logcat even with logging switched off or at RELEASE
        // level.
        Log.e(tag, message, e);
    }

    /**
     * True only when the switch is on and the build level is DEBUG. It guards every path that
     * prints bodies, headers, unmasked strings or the wallet token.
     */
    private static boolean isDebugEnabled() {
        return loggingEnabled && logLevel == LogLevel.DEBUG;
    }

    public static void logRequest(String tag, String pageName, String url,
                                  final Map<String, String> headers) {
        // Passes a null body, so dumps made through this entry point never contain a Body section.
        logRequestDetails(tag, pageName, url, headers, null);
    }

    public static void logResponse(final String tag, final String pageName,
                                   final Map<String, List<String>> headers,
                                   final int responseCode, final String responseMessage,
                                   final String response) {

        // Only forwards; the DEBUG check happens in logResponseDetails.
        logResponseDetails(tag, pageName, headers, responseCode, responseMessage, response);
    }

    //Logs response headers, code, message and body if it is debug version
    private static void logResponseDetails(final String tag, final String pageName,
                                           final Map<String, List<String>> headers, final int responseCode,
                                           final String responseMessage, final String response) {
        // Layout: a separator, the optional headers, a separator, then Code, Message and Body
        // lines and a closing separator.
        if (isDebugEnabled()) {
            final StringBuilder stringBuilder = new StringBuilder();
            // pageName must be non-null because concat is called on it; e.g. "Login" becomes
            // "Login Response" in every label below.
            String responsePageName = pageName.concat(" Response");
            stringBuilder.append("\n").append("-------------------------------------------------------").append("\n");
            // For null headers the whole header block is skipped, leaving two separator lines back
            // to back.
            if (headers != null) {
                // Multi-valued headers are flattened first because appendHeaders takes one string
                // per key.
                Map<String, String> joinedHeaders = joinHeaderValues(headers);
                appendHeaders(responsePageName, joinedHeaders, stringBuilder);
            }
            stringBuilder.append("-------------------------------------------------------").append("\n");
            stringBuilder.append("HTTP ").append(responsePageName).append(" Code :: ").append(responseCode).append("\n");
            stringBuilder.append("HTTP ").append(responsePageName).append(" Message :: ").append(responseMessage).append("\n");
            stringBuilder.append("HTTP ").append(responsePageName).append(" Body :: ").append(response).append("\n");
            stringBuilder.append("-------------------------------------------------------").append("\n");
            // A null or empty tag falls back to a fixed tag, so Log.d always gets a non-empty one.
            String logTag = !TextUtils.isEmpty(tag) ? tag : "CONSUMER SDK";
            Log.d(logTag, stringBuilder.toString());

        }
    }

    public static void logHashtable(String tag, Hashtable<String, String> object) {
        if (isDebugEnabled()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("-------------------------------------------------------").append("\n");
            // Follows the Hashtable's iteration order, which is not insertion order, so the line
            // order of the dump can vary.
            for (final String key : object.keySet()) {
                stringBuilder.append(key).append("::").append(object.get(key)).append("\n");
            }
            stringBuilder.append("-------------------------------------------------------");
            Log.d(tag, stringBuilder.toString());
        }
    }

    /**
     * Joins each header's values with a semicolon after every value; e.g. ["a", "b"] becomes
     * "a;b;", and an empty list becomes "".
     */
    private static Map<String, String> joinHeaderValues
            (Map<String, List<String>> headers) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, List<String>> headerEntry : headers.entrySet()) {
            final String key = headerEntry.getKey();
            List<String> values = headerEntry.getValue();
            final StringBuilder stringBuilder = new StringBuilder();
            for (String value : values) {
                stringBuilder.append(value).append(";");
            }
            map.put(key, stringBuilder.toString());

        }
        return map;
    }

    //Logs request url,headers, and body if it is debug version
    private static void logRequestDetails(final String tag, final String pageName, final String url,
                                          final Map<String, String> headers, final String requestBody) {
        // Uses the same gate as responses. The layout is the URL, then headers and body, each only
        // when non-null and each preceded by its own separator.
        if (isDebugEnabled()) {
            final StringBuilder stringBuilder = new StringBuilder();
            String requestPageName = pageName.concat(" Request");
            stringBuilder.append("\n").append("-------------------------------------------------------").append("\n");
            appendUrl(url, requestPageName, stringBuilder);
            if (headers != null) {
                stringBuilder.append("-------------------------------------------------------").append("\n");
                appendHeaders(requestPageName, headers, stringBuilder);
            }
            if (requestBody != null) {
                stringBuilder.append("-------------------------------------------------------").append("\n");
                appendBody(requestPageName, requestBody, stringBuilder);
            }
            // A null or empty tag falls back to the same fixed tag as responses.
            String logTag = !TextUtils.isEmpty(tag) ? tag : "CONSUMER SDK";
            Log.d(logTag, stringBuilder.toString());

        }
    }

    private static void appendBody(String pageName, String requestBody, StringBuilder stringBuilder) {
        // The body goes on its own indented line after the label with no trailing newline, so it
        // is the last text in the entry.
        stringBuilder.append("HTTP ").append(pageName).append(" Body ::\n    ").append(requestBody);
    }

    private static void appendHeaders(final String pageName, final Map<String, String> headers,
                                      final StringBuilder stringBuilder) {
        stringBuilder.append("HTTP ").append(pageName).append(" Headers ::\n");
        // A null map yields just the label line.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                stringBuilder.append("    ").append(entry.getKey()).append(" : ").
                        append(entry.getValue()).append("\n");
            }
        }
    }

    private static void appendUrl(String url, String pageName, StringBuilder stringBuilder) {
        stringBuilder.append("HTTP ").append(pageName).append(" URL :: ").append(url).append("\n");
    }

    /**
     * Renders each argument as its fully qualified class name followed by a braced block of its
     * own declared fields, static and private ones included but not inherited ones. E.g. class p.A
     * with x = 1 and y = null gives "p.A" : { then "x" : "1", then "y" : "null", then }. Several
     * arguments are concatenated with nothing between them.
     */
    public static String describeObjects(Object... objects) {
        StringBuilder fields = new StringBuilder();
        // A null or empty varargs array yields an empty string rather than null.
        if (objects == null || objects.length <= 0) {
            return fields.toString();
        }
        for (Object object : objects) {
            // A null argument contributes the bare text null and no braces.
            if (object == null) {
                fields.append("null");
                continue;
            }
            fields.append("\"").append(object.getClass().getName()).append("\" : {\n");
            Field[] declaredFields = object.getClass().getDeclaredFields();
            for (int i = 0; i < declaredFields.length; i++) {
                final Field field = declaredFields[i];
                // Opens private fields for reading; without this, field.get throws
                // IllegalAccessException for them.
                field.setAccessible(true);
                try {
                    fields.append("\t").append("\"").append(field.getName()).append("\" : ").append("\"").append(field.get(object)).append("\"");
                    // Puts a comma after every field but the last, which keeps the block
                    // JSON-like.
                    if (i < declaredFields.length - 1) {
                        fields.append(",");
                    }
                    fields.append("\n");
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            fields.append("}");
        }
        return fields.toString();
    }

    /**
     * Flips the process-wide switch; the build-derived level stays as it is.
     */
    public static void setLoggingEnabled(final boolean loggingEnabled) {
        SdkLogger.loggingEnabled = loggingEnabled;
    }

    /**
     * Translates the listed error codes to text; any other code logs Message: null. E.g. 406 logs
     * [Error Google Api]::[Code: 406][Message: You have exceeded your spending limit.].
     */
    public static void logGoogleApiError(@NonNull String tag, int errorCode) {
        final String errorMessage;
        switch (errorCode) {
            case 402:
                errorMessage = "Service Unavailable";
                break;
            case 404:
                errorMessage = "Invalid Parameters.";
                break;
            case 405:
                errorMessage = "Merchant Account Error";
                break;
            case 406:
                errorMessage = "You have exceeded your spending limit.";
                break;
            case 409:
                errorMessage = "Buyer Account Error.";
                break;
            case 411:
                errorMessage = "Authentication Failure.";
                break;
            case 412:
                errorMessage = "Unsupported Api Version";
                break;
            case 413:
                errorMessage = "Unknown";
                break;
            default:
                errorMessage = null;
                break;
        }

        // A code of -1 produces no output at all; every other code still needs the switch.
        if (errorCode != -1) {
            if (loggingEnabled) {
                Log.d(tag, "[Error Google Api]::[Code: " + errorCode + "][Message: " + errorMessage + "]");
            }
        }
    }

    /**
     * Needs only the switch, not DEBUG.
     */
    public static void logConnectionResult(@NonNull String tag, @NonNull ConnectionResult connectionResult) {
        if (loggingEnabled) {
            Log.d(tag,
                    "[Result from connecting to Google Play Services]::" +
                            "[Error code: " + connectionResult.getErrorCode() + "]" +
                            "[Message: " + connectionResult.getErrorMessage() + "]");
        }
    }

    /**
     * Gated only by the switch, so the key is printed at any build level once logging is on.
     */
    public static void logPublicKey(@NonNull String tag, @NonNull CCConsumerApiPublicKeyResponse publicKeyResponse) {
        if (loggingEnabled) {
            Log.d(tag, "[Retrieved public key ]::[" + publicKeyResponse.getPublicKey() + "]");
        }
    }

    /**
     * Summarizes the transaction ids, email and payment descriptions; Arrays.toString prints
     * "null" if the descriptions array is null.
     */
    public static void logMaskedWallet(@NonNull String tag, @NonNull MaskedWallet wallet) {
        if (loggingEnabled) {
            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("\n");
            stringBuilder.append("\"googleTransactionId\" : \"")
                    .append(wallet.getGoogleTransactionId())
                    .append("\"").append(",\n")
                    .append("\"merchantTransactionId\" : \"")
                    .append(wallet.getMerchantTransactionId())
                    .append("\"").append(",\n")
                    .append("\"email\" : \"").append(wallet.getEmail())
                    .append("\"").append(",\n")
                    .append("\"paymentDescriptions\" : ").append(Arrays.toString(wallet.getPaymentDescriptions()))
                    .append("\n");
            Log.d(tag, "[Masked Wallet]::[" + stringBuilder.toString() + "]");
        }
    }

    /**
     * Logs the same fields as logMaskedWallet, and adds the payment token only at DEBUG level.
     */
    public static void logFullWallet(@NonNull String tag, @NonNull FullWallet wallet) {
        if (loggingEnabled) {
            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("\n");
            stringBuilder.append("\"googleTransactionId\" : \"")
                    .append(wallet.getGoogleTransactionId())
                    .append("\"").append(",\n")
                    .append("\"merchantTransactionId\" : \"")
                    .append(wallet.getMerchantTransactionId())
                    .append("\"").append(",\n")
                    .append("\"email\" : \"").append(wallet.getEmail())
                    .append("\"").append(",\n")
                    .append("\"paymentDescriptions\" : ").append(Arrays.toString(wallet.getPaymentDescriptions()))
                    .append(",\n");

            // At other levels the entry ends after the payment descriptions line.
            if (isDebugEnabled()) {
                stringBuilder.append("\"token\" : ").append(wallet.getPaymentMethodToken().getToken());
            }

            stringBuilder.append("\n");
            Log.d(tag, "[Full Wallet]::[" + stringBuilder.toString() + "]");
        }
    }

    /**
     * Logs the ids, the rendered cart and the version code; the cart goes through cartToString,
     * which accepts a null cart.
     */
    public static void logFullWalletRequest(@NonNull String tag, @NonNull FullWalletRequest fullWalletRequest) {
        if (loggingEnabled) {
            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("\n");
            stringBuilder.append("\"googleTransactionId\" : \"")
                    .append(fullWalletRequest.getGoogleTransactionId())
                    .append("\"").append(",\n")
                    .append("\"merchantTransactionId\" : \"")
                    .append(fullWalletRequest.getMerchantTransactionId())
                    .append("\"").append(",\n")
                    .append("\"cart\" : ").append(cartToString(fullWalletRequest.getCart()))
                    .append(",\n")
                    .append("\"versionCode\" : \"").append(fullWalletRequest.getVersionCode())
                    .append("\",\n");
            Log.d(tag, "[Full Wallet Request]::[" + stringBuilder.toString() + "]");
        }
    }

    /**
     * Dumps every listed request setting in one entry. Tokenization parameters go through
     * tokenizationParamsToString, which prints null when none are set, and the card networks list
     * is printed with its own toString.
     */
    public static void logMaskedWalletRequest(@NonNull String tag, @NonNull MaskedWalletRequest maskedWalletRequest) {
        if (loggingEnabled) {
            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("\n");
            stringBuilder
                    .append("\"allowDebitCard\" : \"").append(maskedWalletRequest.allowDebitCard()).append("\",\n")
                    .append("\"allowPrepaidCard\" : \"").append(maskedWalletRequest.allowPrepaidCard()).append("\",\n")
                    .append("\"allowedCardNetworks\" : \"").append(maskedWalletRequest.getAllowedCardNetworks()).append("\",\n")
                    .append("\"cart\" : ").append(cartToString(maskedWalletRequest.getCart())).append(",\n")
                    .append("\"currencyCode\" : \"").append(maskedWalletRequest.getCurrencyCode()).append("\",\n")
                    .append("\"estimatedTotalPrice\" : \"").append(maskedWalletRequest.getEstimatedTotalPrice()).append("\",\n")
                    .append("\"merchantName\" : \"").append(maskedWalletRequest.getMerchantName()).append("\",\n")
                    .append("\"merchantTransactionId\" : \"").append(maskedWalletRequest.getMerchantTransactionId()).append("\",\n")
                    .append("\"paymentMethodTokenizationParameters\" : ").append
                            (tokenizationParamsToString(maskedWalletRequest.getPaymentMethodTokenizationParameters()))
                    .append(",\n")
                    .append("\"versionCode\" : \"").append(maskedWalletRequest.getVersionCode()).append("\",\n")
                    .append("\"isPhoneNumberRequired\" : \"").append(maskedWalletRequest.isPhoneNumberRequired()).append("\"")
                    .append("\n");
            Log.d(tag, "[Masked Wallet Request]::[" + stringBuilder.toString() + "]");
        }
    }

    /**
     * Renders a cart as a braced block: the version code, one "Line Item:" entry per line item,
     * then the total price and currency. A null cart becomes {null}.
     */
    private static String cartToString(@Nullable final Cart cart) {
        StringBuilder stringBuilder = new StringBuilder();
        if (cart == null) {
            stringBuilder.append("{null}");
        } else {
            stringBuilder.append("{")
                    .append("\"versionCode\" : \"")
                    .append(cart.getVersionCode())
                    .append("\",\n");
            // A null line-item list only omits the items; the totals are still printed.
            if (cart.getLineItems() != null) {
                for (LineItem lineItem : cart.getLineItems()) {
                    StringBuilder itemString = new StringBuilder();
                    itemString.append("{")
                            .append("\"versionCode \": \"").append(lineItem.getVersionCode()).append('\"').append('\n')
                            .append('\t').append("\"currencyCode\" : \"").append(lineItem.getCurrencyCode()).append('\"').append(',').append('\n')
                            .append('\t').append("\"description\" : \"").append(lineItem.getDescription()).append('\"').append(',').append('\n')
                            .append('\t').append("\"totalPrice\" : \"").append(lineItem.getTotalPrice()).append('\"').append(',').append('\n')
                            .append('\t').append("\"unitPrice\" : \"").append(lineItem.getUnitPrice()).append('\"').append(',').append('\n')
                            .append('\t').append("\"role\" : \"").append(lineItem.getRole()).append('\"').append('\n')
                            .append('\t').append("}");
                    // Each item is built in its own builder and nested after a tab and the label,
                    // followed by a comma and a newline.
                    stringBuilder
                            .append('\t')
                            .append("\"Line Item:\" : ")
                            .append(itemString)
                            .append(",\n");
                }
            }

            // The totals come after all line items, and the currency line carries no trailing
            // comma, so the block closes cleanly.
            stringBuilder.append("\"totalPrice\" : \"").append(cart.getTotalPrice()).append("\",\n")
                    .append("\"currencyCode\" : \"").append(cart.getCurrencyCode()).append("\"\n");
            stringBuilder.append("}");
        }

        return stringBuilder.toString();
    }

    /**
     * Renders the tokenization type, each key/value pair of its parameter Bundle and the version
     * code; null parameters give the plain string null.
     */
    private static String tokenizationParamsToString(@Nullable final PaymentMethodTokenizationParameters tokenizationParameters) {
        StringBuilder stringBuilder = new StringBuilder();
        if (tokenizationParameters == null) {
            return stringBuilder.append("null").toString();
        }
        stringBuilder.append("{ ")
                .append("\"paymentMethodTokenizationType\" : \"")
                .append(tokenizationParameters.getPaymentMethodTokenizationType()).append('\"').append('\n');

        stringBuilder.append('\t').append("\"params\" : {").append("\n");
        // Looks each key up again in the Bundle, so each value prints through its own toString.
        for (String key : tokenizationParameters.getParameters().keySet()) {
            stringBuilder.append('\t').append('"').append(key).append("\" : \"")
                    .append(tokenizationParameters.getParameters().get(key))
                    .append('\"').append('\n');
        }
        stringBuilder.append('\t').append("},").append("\n");
        stringBuilder.append('\t').append("\"versionCode\" : \"").append(tokenizationParameters.getVersionCode()).append('\"').append('\n');
        stringBuilder.append('}');

        return stringBuilder.toString();
    }

    /**
     * Only DEBUG is ever compared against, so any other level keeps the gated paths silent.
     */
    public enum LogLevel {
        DEBUG,
        RELEASE
    }
}
