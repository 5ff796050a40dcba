package com.bralavan.consumersdk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds a GET request's URL from the end point and its parameters.
 */
public final class UrlBuilder {

    /**
     * Appends the parameters to the end point as a URL-encoded query, e.g. "https://host/cs" and
     * {action=CE} give "https://host/cs?action=CE".
     */
    public static String buildUrl(String endPoint, Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder(endPoint);
        char separator = endPoint.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.append(separator)
                    .append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(param.getValue() != null ? param.getValue() : "", "UTF-8"));
            separator = '&';
        }
        return url.toString();
    }
}
