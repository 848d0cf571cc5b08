/*
 * Tells whether a string is null or the empty string; the class is never instantiated.
 */
package com.velvomex.library.util;

public class StringUtils {
    private static final String EMPTY_STRING = "";

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String string) {
        return string == null || EMPTY_STRING.equals(string);
    }
}
