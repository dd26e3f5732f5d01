/*
 * Strips whitespace outside JSON strings in one left-to-right pass. A single flag tracks whether
 * the scanner is inside a string.
 */
package com.dradedex.liquibase.ext.util;

/**
 * Drops the whitespace between JSON tokens. Everything inside a string, escaped quotes included,
 * is kept as it is.
 */
public class JsonMinifyUtil {

    /**
     * Throws NullPointerException on null input. The builder is sized to the input length because
     * the output can only be shorter or equal.
     */
    public String minify(String json) {
        StringBuilder result = new StringBuilder(json.length());
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                result.append(c);
                // A backslash inside a string copies the next character straight away, so an
                // escaped quote never ends the string. For example, "a\"b" stays as written. A
                // backslash that is the last character is copied alone.
                if (c == '\\' && i + 1 < json.length()) {
                    result.append(json.charAt(++i));
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
                result.append(c);
            } else if (!Character.isWhitespace(c)) {
                result.append(c);
            }
        }
        return result.toString();
    }
}
