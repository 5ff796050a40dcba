/*
 * Stand-in for Google Play services (com.google.android.gms), which no registry here serves:
 * the outcome of connecting to Play services, as the wallet code logs it.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    private final int mErrorCode;
    private final String mErrorMessage;

    public ConnectionResult(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
