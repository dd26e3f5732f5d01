/*
 * Expands `${name}` placeholders in a possibly nested map of variables, first from the given flow
 * variables and then from Liquibase configuration. It also, on request, replaces backtick-quoted
 * text in string values with the stdout of running that text as a shell command. expandVariables
 * repeats a single expand pass until the map stops changing, so placeholders whose replacement
 * holds another placeholder resolve over several passes. Shell output is cached in a static map
 * keyed by command text, so each distinct command that succeeds runs once.
 */
package com.dradedex.liquibase.ext.flow.file;

import com.dradedex.liquibase.ext.command.FlowCommandStep;
import com.dradedex.liquibase.ext.flow.action.FlowShellCommandAction;
import com.dradedex.liquibase.ext.flow.action.FlowShellCommandChange;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.util.ObjectUtil;
import liquibase.util.SystemUtil;

public class FlowVariableExpander {
    /**
     * The reluctant `.+?` ends each match at the first closing brace, so "${a}-${b}" gives two
     * matches instead of one spanning both.
     */
    public static final Pattern KEY_PATTERN = Pattern.compile("(\\$\\{.+?})");
    /**
     * Static and shared by every caller; nothing in this class removes entries, and only
     * successful runs are stored.
     */
    private static Map<String, String> executedCommands = new HashMap<>();

    private FlowVariableExpander() {
    }

    /**
     * Null input gives null. Each pass builds a new map, so an equal map means nothing more
     * changed. With variables {v:"${a}"} and flow variables visited as b="x" then a="${b}" (and no
     * configuration value named b): the first pass gives "${b}", the second gives "x", and the
     * third equals the second, so "x" is returned. A definition that never settles runs at most
     * 101 loop passes, and the map from the pass before the last comparison is returned.
     */
    public static Map<String, Object> expandVariables(Map<String, Object> variables, Map<String, Object> flowVariables) {
        if (variables == null) {
            return null;
        }
        int counter = 0;
        Map<String, Object> result = null;
        Map<String, Object> previousIterationResult = expand(variables, flowVariables);
        do {
            result = previousIterationResult;
            previousIterationResult = expand(result, flowVariables);
        } while (!previousIterationResult.equals(result)
                // stop after 100 passes in case of a circular definition
                && ++counter <= 100);
        return result;
    }

    /**
     * Returns an insertion-ordered copy in which only String values go through execShellToExpand.
     * An entry is overwritten only when its expansion changed it, so nested maps and other types
     * are copied as they are. Null input gives null.
     */
    public static Map<String, Object> execShellCommandsToExpand(Map<String, Object> inputMap) {

        if (inputMap == null) {
            return null;
        }

        Map<String, Object> result = new LinkedHashMap<>(inputMap);
        inputMap.forEach((key, input) -> {
            if (input instanceof String) {
                String mapString = ObjectUtil.convert(input, String.class);
                String stringSource = execShellToExpand(mapString);

                if (!stringSource.equals(input)) {
                    result.put(key, stringSource);
                }
            }
        });

        return result;
    }

    /**
     * Each backtick match, backticks included, is replaced with the command's output wherever that
     * text occurs in the string. When the command fails and yields null, the backticked text is
     * left unchanged.
     */
    public static String execShellToExpand(String mapString) {
        Pattern backtick = Pattern.compile("`(.*)`");
        Matcher m = backtick.matcher(mapString);
        while(m.find()) {
            String match = mapString.substring(m.start(), m.end());
            String execRes = shellExec(match);
            if (execRes != null) {
                mapString = mapString.replace(match, execRes);
            }
        }

        return mapString;
    }

    /**
     * Removes every backtick to get the command text and returns the cached output if there is
     * one. Otherwise it runs the command through a FlowShellCommandAction paired with a fresh
     * FlowShellCommandChange and returns the stdout captured on that change. Any exception is
     * logged as a warning and gives null. Failures are not cached, so a failing command is tried
     * again on the next call.
     */
    public static String shellExec(String expr) {
        String cmdToExec = expr.replace("`", "");

        //variables are used recursively and expandVariables can be run multiple times
        //shell command could also rely on other variables and can cause already executed commands to reexecute so we use this cache
        if (executedCommands.containsKey(cmdToExec)) {
            return executedCommands.get(cmdToExec);
        }

        StringBuilder result = new StringBuilder();
        try {
            FlowShellCommandAction referencedVarAction = new FlowShellCommandAction();
            referencedVarAction.setExpandedCommand(cmdToExec);

            FlowShellCommandChange change = new FlowShellCommandChange();
            referencedVarAction.setCommandChange(change);
            referencedVarAction.setCommand(cmdToExec);

            // A shell set in the scope under FLOW_SHELL_INTERPRETER wins; without one, the
            // interpreter is cmd on Windows and bash elsewhere.
            String shell = Scope.getCurrentScope().get(FlowCommandStep.FLOW_SHELL_INTERPRETER.getName(), String.class);
            if (shell == null) {
                if (SystemUtil.isWindows()) {
                    referencedVarAction.setInterpreter("cmd");
                } else {
                    referencedVarAction.setInterpreter("bash");
                }
            } else {
                referencedVarAction.setInterpreter(shell);
            }

            Boolean keepTempFiles = Scope.getCurrentScope().get(FlowCommandStep.FLOW_SHELL_KEEP_TEMP_FILES.getName(), Boolean.class);
            // An unset scope value counts as false.
            if (keepTempFiles == null) {
                keepTempFiles = Boolean.FALSE;
            }

            referencedVarAction.run(keepTempFiles);

            // Stdout is read from the change object handed to the action, so the change has to be
            // attached before run.
            result.append(change.getStdout());
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(FlowVariableExpander.class).warning("Unable to execute command: " + cmdToExec + ": " + e.getMessage());
            return null;
        }

        String s = result.toString();
        executedCommands.put(cmdToExec, s);
        return s;
    }

    /**
     * One expansion pass. It builds a new insertion-ordered map, recurses into nested maps with
     * the same flow variables, and sends every other value to expandScalar, leaving the input map
     * unmodified.
     */
    private static Map<String, Object> expand(Map<String, Object> variables, Map<String, Object> flowVariables) {
        Map<String, Object> result = new LinkedHashMap();
        for (Map.Entry<String, Object> variable : variables.entrySet()) {
            if (variable.getValue() instanceof Map) {
                Map<String, Object> expanded = expand((Map<String, Object>) variable.getValue(), flowVariables);
                result.put(variable.getKey(), expanded);
            } else {
                expandScalar(flowVariables, result, variable);
            }
        }
        return result;
    }

    /**
     * The converted value is stored first, so the result has the entry even when nothing is
     * replaced. Flow variables are then substituted one after another in their map order, e.g.
     * "jdbc:${host}" with host="db1" becomes "jdbc:db1". Any placeholders still left are looked up
     * in Liquibase configuration.
     */
    private static void expandScalar(Map<String, Object> flowVariables, Map<String, Object> result, Map.Entry<String, Object> variable) {
        String stringValue = ObjectUtil.convert(variable.getValue(), String.class);
        result.put(variable.getKey(), stringValue);
        // A variable without a value, such as an empty entry, stays null.
        if (stringValue == null) {
            return;
        }
        for (Map.Entry<String, Object> flowVariable : flowVariables.entrySet()) {
            String expandedValue = expandValue(stringValue, flowVariable);
            stringValue = replaceWithExpandedValue(expandedValue, stringValue, variable, result);
        }

        // Configuration is consulted only when placeholder markers are still present after the
        // flow-variable pass. A key with no configured value stays as literal text for a later
        // pass.
        if (stringValue != null && stringValue.contains("${") && stringValue.contains("}")) {
            Matcher m = KEY_PATTERN.matcher(stringValue);
            while (m.find()) {
                // Stripping every '$', '{' and '}' from "${name}" leaves "name".
                String key = m.group().replace("$", "").replace("{", "").replace("}", "");
                String value = (String) Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class).getCurrentConfiguredValue(null, null, key).getValue();
                if (value != null) {
                    // A resolved configuration value is also added to the result under its own
                    // key, beside the variable being expanded.
                    result.put(key, value);

                    String expandedValue = expandValue(stringValue, key, value);
                    stringValue = replaceWithExpandedValue(expandedValue, stringValue, variable, result);
                }
            }
        }
    }

    /**
     * When the text changed, it is recorded in result under the variable's key and returned;
     * otherwise the old string comes back. For keys containing "pass" in any case, the new value
     * is masked in the fine-level log.
     */
    private static String replaceWithExpandedValue(String expandedValue, String stringValue, Map.Entry<String, Object> variable, Map<String, Object> result) {
        if (!expandedValue.equals(stringValue)) {
            boolean isCredential = variable.getKey().toLowerCase().contains("pass");
            Scope.getCurrentScope().getLog(FlowVariableExpander.class)
                    .fine("Replacing '" + variable.getKey() + "' configuration of '" + variable.getValue() + "' with '" + (isCredential ? "*****" : expandedValue) + "'");
            stringValue = expandedValue;
            result.put(variable.getKey(), expandedValue);
        }
        return stringValue;
    }

    private static String expandValue(String string, Map.Entry<String, Object> flowVariable) {
        // String.valueOf turns a null flow value into the text "null".
        String object = String.valueOf(flowVariable.getValue());
        return expandValue(string, flowVariable.getKey(), object);
    }

    /**
     * Pattern.quote and quoteReplacement make both key and value literal, so a value like "a$1" is
     * inserted as written instead of being read as a group reference. Every occurrence is
     * replaced.
     */
    private static String expandValue(String string, String key, String value) {
        return string.replaceAll(
                Pattern.quote("${" + key + "}"),
                Matcher.quoteReplacement(value)
        );
    }

}
