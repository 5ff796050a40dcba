package com.bbpos.bbdevice;

import java.util.Hashtable;

/**
 * Key injection results. A BBDeviceControllerListener that also implements KeyInjectionListener
 * receives them.
 */
public class KeyInjectionController {

    public interface KeyInjectionListener {
        void onReturnKeyExchangeResult(boolean isSuccess, Hashtable<String, String> ksnTable);

        void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable<String, String> ksnTable);

        void onReturnIntegrityCheckResult(boolean isSuccess);
    }
}
