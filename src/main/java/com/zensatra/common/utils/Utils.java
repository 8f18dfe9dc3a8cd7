/*
 * Tests whether a whole string is ASCII digits: "123" gives true, while "", "-1" and "1.5" give
 * false.
 */
package com.zensatra.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    private final String TAG = Utils.class.getSimpleName();


    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }
}
