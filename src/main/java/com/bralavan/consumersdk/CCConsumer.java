package com.bralavan.consumersdk;

import com.bralavan.consumersdk.network.CCConsumerApi;
import com.bralavan.consumersdk.network.ApiFactory;

/**
 * Global uniform entry point to the SDK.
 */
public class CCConsumer {

    private static volatile CCConsumer sInstance;
    private CCConsumerApi mConsumerApi;

    /**
     * Private so the only instance comes from getInstance, which also attaches the API handler.
     */
    private CCConsumer() {
        // left blank intentionally
    }

    /**
     * Returns the shared instance of CCConsumer, creating it on first use.
     *
     * @return instance of CCConsumer.
     */
    public static CCConsumer getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two racing
        // threads from each creating an instance and API.
        if (sInstance == null) {
            synchronized (CCConsumer.class) {
                if (sInstance == null) {
                    CCConsumer instance = new CCConsumer();
                    instance.mConsumerApi = ApiFactory.create();
                    sInstance = instance;
                }
            }
        }
        return sInstance;
    }

    /**
     * Get instance of the api handler.
     *
     * @return The instance of the Api.
     */
    public CCConsumerApi getApi() {
        return mConsumerApi;
    }

}
