/*
 * Checks that CurrencyFormatter.formatCurrency turns a decimal string into US dollars with
 * grouping and two decimals.
 */
package com.bralavan.consumersdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrencyFormatterTest {

    @Test
    public void formatCurrency_givesUsDollarsRoundedHalfUp() {
        assertEquals("$1,234.50", CurrencyFormatter.formatCurrency("1234.5"));
        // 1.005 becomes $1.01, so rounding goes half up on the decimal value, and null gives
        // $0.00.
        assertEquals("$1.01", CurrencyFormatter.formatCurrency("1.005"));
        assertEquals("$0.00", CurrencyFormatter.formatCurrency(null));
    }
}
