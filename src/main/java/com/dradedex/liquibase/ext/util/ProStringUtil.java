/*
 * Adds the "[PRO] " prefix to command descriptions through one static helper.
 */
package com.dradedex.liquibase.ext.util;

public class ProStringUtil {
    public static final String PRO_MARK = "[PRO] ";

    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * members.
     */
    private ProStringUtil() {
    }

    /**
     * Marks a command description as one of a Pro command, e.g. "[PRO] Run a series of commands".
     */
    public static String markWithPro(String description) {
        return PRO_MARK + description;
    }
}
