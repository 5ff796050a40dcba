/*
 * Keeps a static, process-wide map that holds one fixed string under the id "Pixel", read through
 * getKey, plus an enabled flag that callers set and query. Nothing in this class reads the flag
 * itself.
 */
package com.bralavan.consumersdk.swiper.keystore;

import java.util.HashMap;

public final class PixelKeyStore {

    public static final String TAG = PixelKeyStore.class.getSimpleName();

    private static boolean enabled = false;

    private PixelKeyStore() {}

    private static final HashMap<String, String> keyTable = new HashMap<>();

    static {
        keyTable
                .put(
                        "Pixel",
                        "235e63955ecbf86af6eef9528c14a27e29c3b97355540e5e7a6eccdd44c9366c4a383064d2c626ae3799052b042c538dadbb35662032e2a40ed02da5b410dc127f6f132a47a77c75a3bd808dae1e837e981b8d03e75bf1ec67c5813ea4eddc939e789f085f3ff97278a0af8aafd28ea1");
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        PixelKeyStore.enabled = enabled;
    }

    /**
     * Returns null for any id other than the one stored in the static block.
     */
    public static String getKey(final String id) {
        return keyTable.get(id);
    }
}
