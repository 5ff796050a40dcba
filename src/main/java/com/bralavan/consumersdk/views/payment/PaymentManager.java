package com.bralavan.consumersdk.views.payment;

import androidx.annotation.Nullable;

import com.bralavan.consumersdk.CCConsumerApiBridge;

/**
 * Holds what the host app hands to the accounts screen, for the screens it opens: the host's
 * {@link CCConsumerApiBridge} and the card display options.
 */
public final class PaymentManager {

    private static PaymentManager sInstance;

    private CCConsumerApiBridge mApiBridge;
    private CCConsumerCardFormatter mCardFormatter;

    private PaymentManager() {
        // left blank intentionally
    }

    public static PaymentManager getInstance() {
        if (sInstance == null) {
            sInstance = new PaymentManager();
        }
        return sInstance;
    }

    public CCConsumerApiBridge getApiBridge() {
        return mApiBridge;
    }

    public void setApiBridge(CCConsumerApiBridge apiBridge) {
        mApiBridge = apiBridge;
    }

    /**
     * The card display options; null when the host gave none.
     */
    @Nullable
    public CCConsumerCardFormatter getUiConfiguration() {
        return mCardFormatter;
    }

    public void setCardFormatter(@Nullable CCConsumerCardFormatter cardFormatter) {
        mCardFormatter = cardFormatter;
    }
}
