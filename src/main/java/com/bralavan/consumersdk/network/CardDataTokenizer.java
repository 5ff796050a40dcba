package com.bralavan.consumersdk.network;

import androidx.annotation.NonNull;

import com.bralavan.consumersdk.CCConsumerTokenCallback;

/**
 * Implemented by CCConsumerApiImpl. The result reaches the callback on the main thread, with the
 * token only.
 */
public interface CardDataTokenizer {
    void tokenizeRawData(@NonNull String rawData, @NonNull CCConsumerTokenCallback callback);
}
