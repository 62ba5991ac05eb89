/*
 * String helpers: a test for null or empty, and joining a collection's items with a separator
 * between them.
 */
package com.peltabex.mediation.util;

import java.util.Collection;

public class StringUtil {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String join(Collection<String> items, String separator) {
        return String.join(separator, items);
    }
}
