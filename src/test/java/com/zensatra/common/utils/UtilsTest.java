package com.zensatra.common.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void isNumericTakesDigitsAlone() {
        assertTrue(Utils.isNumeric("20240601"));
        assertTrue(Utils.isNumeric("")); // the pattern [0-9]* takes the empty string too
        assertFalse(Utils.isNumeric("12a"));
        assertFalse(Utils.isNumeric("-1"));
    }
}
