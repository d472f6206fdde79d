/*
 * Text helpers shared by the speech classes. Trimming also strips Unicode space separators and the
 * BOM, letters and digits are checked by Unicode category, and numbers are formatted so whole
 * values print without a decimal part.
 */
package com.telderio.meetai;

import java.util.Locale;
import java.util.regex.Pattern;

final class TtsText {
    private static final Pattern LETTER_OR_NUMBER = Pattern.compile("[\\p{L}\\p{N}]");

    private TtsText() {
    }

    static String trim(String value) {
        if (value == null) return "";
        int start = 0;
        int end = value.length();
        while (start < end && isJsWhitespace(value.charAt(start))) start++;
        while (end > start && isJsWhitespace(value.charAt(end - 1))) end--;
        return value.substring(start, end);
    }

    static String lower(String value) {
        return trim(value).toLowerCase(Locale.ROOT);
    }

    static boolean isLetterOrNumber(char c) {
        // A lone surrogate half is not a letter, so characters outside the Basic Multilingual
        // Plane never match here.
        return LETTER_OR_NUMBER.matcher(String.valueOf(c)).matches();
    }

    static boolean containsLetterOrNumber(String value) {
        return LETTER_OR_NUMBER.matcher(value).find();
    }

    static String jsNumber(Object value) {
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            // For example, 3.0 becomes "3" and 2.5 becomes "2.5". NaN fails the rint test and
            // gives "NaN", infinity gives "Infinity", and null gives "0".
            if (number == Math.rint(number) && !Double.isInfinite(number)) return String.valueOf((long) number);
            return String.valueOf(number);
        }
        return value == null ? "0" : String.valueOf(value);
    }

    private static boolean isJsWhitespace(char c) {
        // isSpaceChar adds no-break spaces, which isWhitespace excludes.
        return Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\uFEFF';
    }
}
