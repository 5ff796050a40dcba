/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.common.api), which no registry
 * here serves: a yes or no answer of the wallet service, with the status of the call.
 */
package com.google.android.gms.common.api;

public final class BooleanResult {

    private final Status mStatus;
    private final boolean mValue;

    public BooleanResult(Status status, boolean value) {
        mStatus = status;
        mValue = value;
    }

    public Status getStatus() {
        return mStatus;
    }

    public boolean getValue() {
        return mValue;
    }
}
