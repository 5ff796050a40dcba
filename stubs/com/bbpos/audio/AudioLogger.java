/*
 * Stand-in for the log switch of the card reader's audio-jack driver (see AudioChannel).
 */
package com.bbpos.audio;

public final class AudioLogger {
    private static boolean enabled = false;

    private AudioLogger() {
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }
}
