/*
 * Runs a Liquibase command from a flow. execute builds a CommandScope for the registered name
 * found by getActualCommandName and passes on each cmdArg. It points the command's output at the
 * flow's output stream, or at a named file kept open in OPENED_OUTPUT_STREAMS across actions.
 */
package com.dradedex.liquibase.ext.flow.action;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandFactory;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;

/**
 * Runs a Liquibase command, named as on the command line, with the action's cmdArgs.
 */
public class LiquibaseCommandAction extends Action {
    /**
     * Output files by name, shared by every action of the flow that names the same file. The flow
     * closes them when it ends.
     */
    public static final Map<String, OutputStream> OPENED_OUTPUT_STREAMS = new HashMap<>();

    /**
     * Matched ignoring case and dashes, so "output-file", "outputFile" and "OUTPUTFILE" all count.
     */
    private static final String OUTPUT_FILE = "outputFile";

    /**
     * Empty by default, so an action without cmdArgs runs its command with no arguments.
     */
    private Map<String, Object> cmdArgs = new LinkedHashMap<>();

    public LiquibaseCommandAction() {
        type = LIQUIBASE;
    }

    public void setCmdArgs(Map<String, Object> cmdArgs) {
        this.cmdArgs = cmdArgs;
    }

    @Override
    public void execute(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = new CommandScope(getActualCommandName(command));
        // The flow command's own output is used unless an output file is named.
        OutputStream output = resultsBuilder.getOutputStream();
        for (Map.Entry<String, Object> cmdArg : cmdArgs.entrySet()) {
            String key = cmdArg.getKey();
            if (key.replace("-", "").equalsIgnoreCase(OUTPUT_FILE)) {
                String fileName = String.valueOf(cmdArg.getValue());
                // The first action naming a file opens it anew, truncating it, and later actions
                // with the same name keep writing into that stream. Names are compared as written,
                // so "out.txt" and "./out.txt" get separate streams.
                if (!OPENED_OUTPUT_STREAMS.containsKey(fileName)) {
                    OPENED_OUTPUT_STREAMS.put(fileName, new FileOutputStream(fileName));
                }
                output = OPENED_OUTPUT_STREAMS.get(fileName);
            } else {
                // Every other argument is passed under its key as written, leaving name matching
                // to CommandScope.
                commandScope.addArgumentValue(key, cmdArg.getValue());
            }
        }
        commandScope.setOutput(output);
        commandScope.execute();
    }

    /**
     * The name of the registered command that matches the given one ignoring case, written in
     * camelCase, kebab-case or run together: "changelog-sync" gives {"changelogSync"} and "flow
     * validate" gives {"flow", "validate"}. Where none matches, the given name split on spaces.
     */
    public static String[] getActualCommandName(String name) {
        // Spaces and dashes are removed before comparing with the joined parts of each registered
        // name.
        String wanted = name.trim().replaceAll("[\\s-]", "");
        for (CommandDefinition definition : Scope.getCurrentScope().getSingleton(CommandFactory.class).getCommands(true)) {
            if (String.join("", definition.getName()).equalsIgnoreCase(wanted)) {
                return definition.getName();
            }
        }
        // With no match, "my cmd" gives {"my", "cmd"}, so the unknown name reaches the caller only
        // split apart.
        return name.trim().split("\\s+");
    }
}
