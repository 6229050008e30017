/*
 * Small string helpers for blankness checks and concatenation.
 */
package com.lc.ibps.base.core.util.string;

public class StringUtil {

    public static boolean isBlank(String value) {
        // Whitespace-only text counts as blank, so "  " is blank.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    /**
     * 将各部分依次拼接为一个字符串
     */
    public static String build(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            // A null part is appended as the text "null"; no parts give an empty string.
            builder.append(part);
        }
        return builder.toString();
    }
}
