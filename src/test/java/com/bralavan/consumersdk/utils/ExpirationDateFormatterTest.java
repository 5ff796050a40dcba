/*
 * Checks ExpirationDateFormatter.removeSeparator, which strips the separator of the given
 * CCConsumerExpirationDateSeparator from a typed expiry.
 */
package com.bralavan.consumersdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bralavan.consumersdk.enums.CCConsumerExpirationDateSeparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpirationDateFormatterTest {

    @Test
    public void removeSeparator_dropsEachSeparator() {
        assertEquals("122030", ExpirationDateFormatter.removeSeparator("12/2030", CCConsumerExpirationDateSeparator.SLASH));
        // SLASH_SHORT holds a two-digit year, but only the separator character is removed, just as
        // with SLASH.
        assertEquals("1230", ExpirationDateFormatter.removeSeparator("12/30", CCConsumerExpirationDateSeparator.SLASH_SHORT));
        assertEquals("122030", ExpirationDateFormatter.removeSeparator("12-2030", CCConsumerExpirationDateSeparator.DASH));
        // NONE gives the text back unchanged.
        assertEquals("122030", ExpirationDateFormatter.removeSeparator("122030", CCConsumerExpirationDateSeparator.NONE));
        // A null separator or empty text gives null rather than the input.
        assertNull(ExpirationDateFormatter.removeSeparator("12/2030", null));
        assertNull(ExpirationDateFormatter.removeSeparator("", CCConsumerExpirationDateSeparator.SLASH));
    }
}
