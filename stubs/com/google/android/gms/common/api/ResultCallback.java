/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.common.api), which no registry
 * here serves: receives the answer of a PendingResult.
 */
package com.google.android.gms.common.api;

import androidx.annotation.NonNull;

public interface ResultCallback<R> {

    void onResult(@NonNull R result);
}
