package com.bralavan.ccconsumersdk;

import com.bralavan.consumersdk.utils.SdkLogger;

/**
 * Configuration class to determine the log level from enum of {@link SdkLogger.LogLevel} .
 */
public final class SdkBuildConfig {

    /**
     * Compile-time log level for the whole SDK; this build is fixed at RELEASE.
     */
    public static final SdkLogger.LogLevel buildType = SdkLogger.LogLevel.RELEASE;

}
