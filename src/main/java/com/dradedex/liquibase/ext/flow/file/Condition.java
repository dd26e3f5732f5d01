/*
 * Evaluates the "if" text of a stage or an action. evaluate expands the raw text against the flow
 * variables given at construction. It then compares the two sides of the first "==" or "!=", each
 * trimmed and stripped of one pair of matching quotes, or otherwise reads the text as a boolean.
 */
package com.dradedex.liquibase.ext.flow.file;

import java.util.Collections;
import java.util.Map;

/**
 * The "if" of a stage or an action. It is expanded against the flow's variables when evaluated,
 * and is true for "true" in any case, for "A == B" with equal sides and for "A != B" with
 * different sides. Anything else is false.
 */
public class Condition {
    /**
     * The key under which the text is wrapped in a one-entry map, since expansion works on maps.
     */
    private static final String KEY = "if";
    private final String rawConditionText;
    private final Map<String, Object> variables;

    public Condition(String rawConditionText, Map<String, Object> variables) {
        this.rawConditionText = rawConditionText;
        this.variables = variables;
    }

    public String getRawConditionText() {
        return rawConditionText;
    }

    public boolean evaluate() {
        String text = String.valueOf(FlowVariableExpander.expandVariables(
                Collections.singletonMap(KEY, rawConditionText), variables).get(KEY)).trim();
        // "==" is searched for first; for example, the expanded text "prod == 'prod'" gives the
        // sides prod and prod and so true.
        int equals = text.indexOf("==");
        if (equals >= 0) {
            return side(text.substring(0, equals)).equals(side(text.substring(equals + 2)));
        }
        int notEquals = text.indexOf("!=");
        if (notEquals >= 0) {
            return !side(text.substring(0, notEquals)).equals(side(text.substring(notEquals + 2)));
        }
        return Boolean.parseBoolean(text);
    }

    private static String side(String text) {
        String side = text.trim();
        // Quotes are stripped only when both ends carry the same kind, so "'a\"" is left as it is.
        if (side.length() >= 2 && (side.startsWith("\"") && side.endsWith("\"") || side.startsWith("'") && side.endsWith("'"))) {
            side = side.substring(1, side.length() - 1);
        }
        return side;
    }
}
