/*
 * Lets flow shell actions use ExecuteShellCommandChange's process handling without a changelog or
 * database, and records the standard output before the parent checks the exit code.
 */
package com.dradedex.liquibase.ext.flow.action;

import liquibase.change.core.ExecuteShellCommandChange;
import liquibase.database.Database;

/**
 * Runs a process outside of any changelog and keeps what it wrote to its standard output.
 */
public class FlowShellCommandChange extends ExecuteShellCommandChange {
    private String stdout;

    /**
     * Fails when the process ends with a non-zero exit code.
     */
    public void run() throws Exception {
        // No database is passed, so the executable and arguments must already be set on the
        // change.
        finalCommandArray = createFinalCommandArray(null);
        executeCommand(null);
    }

    @Override
    protected void processResult(int returnCode, String errorStreamOut, String infoStreamOut, Database database) {
        // Recorded before the parent's check so it survives a failure. Only one final line break
        // is removed, so "ok\r\n" becomes "ok".
        stdout = infoStreamOut == null ? null : infoStreamOut.replaceFirst("\\r?\\n$", "");
        super.processResult(returnCode, errorStreamOut, infoStreamOut, database);
    }

    /**
     * The standard output, without its trailing line break.
     */
    public String getStdout() {
        return stdout;
    }
}
