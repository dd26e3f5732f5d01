/*
 * Runs a flow shell action. execute picks the interpreter and a fresh FlowShellCommandChange. run
 * then writes the expanded command to a temporary script and starts the interpreter on it, and the
 * process's standard output is sent to the UI afterwards. run relies on execute, or the two
 * setters, having set the interpreter and the command change first.
 */
package com.dradedex.liquibase.ext.flow.action;

import com.dradedex.liquibase.ext.command.FlowCommandStep;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import liquibase.Scope;
import liquibase.command.CommandResultsBuilder;
import liquibase.util.SystemUtil;

/**
 * Writes its expanded command to a temporary script and runs it with the interpreter.
 */
public class FlowShellCommandAction extends Action {
    /**
     * The command after variable expansion; this, not the raw command, is what the script
     * contains.
     */
    private String expandedCommand;
    private String interpreter;
    private FlowShellCommandChange commandChange;

    public FlowShellCommandAction() {
        type = SHELL;
    }

    public void setExpandedCommand(String expandedCommand) {
        this.expandedCommand = expandedCommand;
    }

    public void setInterpreter(String interpreter) {
        this.interpreter = interpreter;
    }

    public void setCommandChange(FlowShellCommandChange commandChange) {
        this.commandChange = commandChange;
    }

    @Override
    public void execute(CommandResultsBuilder resultsBuilder) throws Exception {
        String shell = Scope.getCurrentScope().get(FlowCommandStep.FLOW_SHELL_INTERPRETER.getName(), String.class);
        // The interpreter comes from the current scope; otherwise it is "cmd" on Windows and
        // "bash" elsewhere.
        setInterpreter(shell != null ? shell : SystemUtil.isWindows() ? "cmd" : "bash");
        // A new change for each execute keeps arguments from piling up across runs.
        setCommandChange(new FlowShellCommandChange());
        try {
            run(Boolean.TRUE.equals(resultsBuilder.getCommandScope().getArgumentValue(FlowCommandStep.FLOW_SHELL_KEEP_TEMP_FILES)));
        } finally {
            // Placed in finally so that output captured before a failing exit code is still shown;
            // it stays null when the process never reported a result.
            if (commandChange.getStdout() != null) {
                Scope.getCurrentScope().getUI().sendMessage(commandChange.getStdout());
            }
        }
    }

    /**
     * Fails when the script ends with a non-zero exit code. The script is deleted afterwards
     * unless keepTempFiles is set.
     */
    public void run(boolean keepTempFiles) throws Exception {
        // The .bat suffix on Windows lets cmd run the script as a batch file.
        File script = File.createTempFile("flow-shell-", SystemUtil.isWindows() ? ".bat" : ".sh");
        try {
            Files.write(script.toPath(), expandedCommand.getBytes(StandardCharsets.UTF_8));
            commandChange.setExecutable(interpreter);
            // cmd runs a script argument only when given /c, which also makes it exit afterwards.
            if ("cmd".equalsIgnoreCase(interpreter)) {
                commandChange.addArg("/c");
            }
            commandChange.addArg(script.getAbsolutePath());
            commandChange.run();
        } finally {
            // Deleting in finally removes the script even when the command failed.
            if (!keepTempFiles) {
                Files.deleteIfExists(script.toPath());
            }
        }
    }
}
