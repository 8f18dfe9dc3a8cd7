/*
 * Pins Utils.isNumeric to non-empty strings of digits only: an empty string, a letter or a minus
 * sign each gives false.
 */
package com.zensatra.common.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void isNumericTakesDigitsAlone() {
        assertTrue(Utils.isNumeric("20240601"));
        assertFalse(Utils.isNumeric(""));
        assertFalse(Utils.isNumeric("12a"));
        assertFalse(Utils.isNumeric("-1"));
    }
}
