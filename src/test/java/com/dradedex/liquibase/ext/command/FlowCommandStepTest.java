/*
 * Runs the flow and flow validate commands end to end through a captured console. It covers the
 * run order of stages, conditions, the end stage, a flow file handed in as an object, and which
 * faults fail the command and which are only reported. The static run helper is shared by the
 * other flow and logging tests.
 */
package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.flow.file.FlowFileLoad;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandResults;
import liquibase.command.CommandScope;
import liquibase.exception.CommandExecutionException;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.ui.ConsoleUIService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FlowCommandStepTest {
    @TempDir
    Path dir;

    /**
     * Writes the flow file, runs the command on it as the CLI does, with the temporary folder as
     * the search path, and gives what the user was shown.
     */
    public static String run(Path dir, String flowYaml, Map<String, Object> args, String... command) throws Exception {
        Path flowFile = dir.resolve("flow.yaml");
        Files.writeString(flowFile, flowYaml);
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        // The error stream is pointed at the same output stream, so error messages and normal
        // output land in one capture in the order they were written.
        ConsoleUIService ui = new ConsoleUIService();
        ui.setOutputStream(new PrintStream(shown, true));
        ui.setErrorStream(ui.getOutputStream());
        Map<String, Object> scope = new HashMap<>();
        scope.put(Scope.Attr.ui.name(), ui);
        scope.put(Scope.Attr.resourceAccessor.name(), new DirectoryResourceAccessor(dir));
        try {
            Scope.child(scope, () -> {
                // flowFile is set before the caller's args are added, so an args entry named
                // "flowFile" replaces it, as the missing-file case relies on.
                CommandScope commandScope = new CommandScope(command).addArgumentValue("flowFile", flowFile.toString());
                args.forEach(commandScope::addArgumentValue);
                CommandResults results = commandScope.execute();
                // The "validated" result is printed after the command finishes, so tests can check
                // it as text. It prints "null" when the step set no such result.
                ui.sendMessage("validated=" + results.getResult("validated"));
            });
        } catch (Exception e) {
            // A failure is rethrown with everything shown so far in its message, so assertions on
            // the message can also see the command's output.
            throw new CommandExecutionException(shown + "\n" + e.getMessage(), e);
        }
        return shown.toString();
    }

    @Test
    void validateReportsAGoodFileValid() throws Exception {
        // A valid flow with a variable in a shell command and a Liquibase action with cmdArgs,
        // checked by validate only.
        String shown = run(dir, "globalVariables: {A: x}\nstages:\n  S:\n    actions:\n      - {type: shell, command: \"echo ${A}\"}\n"
                + "      - {type: liquibase, command: changelog-sync-sql, cmdArgs: {url: 'jdbc:h2:mem:v'}}\n",
                new HashMap<>(), FlowValidateCommandStep.COMMAND_NAME);
        assertTrue(shown.contains("is valid"), shown);
        assertTrue(shown.contains("validated=true"), shown);
    }

    @Test
    void flowRunsStagesInOrderSkipsFalseConditionsAndAlwaysRunsTheEndStage() throws Exception {
        // The assertion "one hi me" shows that WHO took the output of the backticked command and
        // that GREETING expanded ${WHO}. EMPTY has no value. The action condition and the Skipped
        // stage condition are false, Second's "TRUE" holds, and the end stage runs last.
        String shown = run(dir, "globalVariables:\n  WHO: \"`echo me`\"\n  GREETING: hi ${WHO}\n  EMPTY:\nstages:\n"
                + "  First:\n    actions:\n      - {type: shell, command: \"echo one ${GREETING}\"}\n"
                + "      - {type: shell, command: echo skipped action, if: \"${WHO} != me\"}\n"
                + "  Skipped:\n    if: \"'${WHO}' == 'you'\"\n    actions:\n      - {type: shell, command: echo skipped stage}\n"
                + "  Second:\n    if: \"TRUE\"\n    actions:\n      - {type: shell, command: echo two}\n"
                + "endStage:\n  actions:\n    - {type: shell, command: echo end}\n", new HashMap<>(), FlowCommandStep.COMMAND_NAME);
        // (?s) lets .* cross line breaks, so the pattern checks that these messages appear in this
        // order.
        assertTrue(shown.matches("(?s).*one hi me.*Skipping action.*Skipping stage: Skipped.*two.*end.*"), shown);
        // The trailing newline tells echoed output apart from any message that quotes the command
        // text.
        assertTrue(!shown.contains("skipped action\n") && !shown.contains("skipped stage\n"), shown);
    }

    @Test
    void flowRunsAFlowFileHandedIn() throws Exception {
        Path other = dir.resolve("other");
        Files.createDirectory(other);
        FlowFileLoad[] load = new FlowFileLoad[1];
        String yaml = "stages:\n  S:\n    actions:\n      - {type: shell, command: echo handed in}\n";
        // This first validate run only writes flow.yaml into the other folder, so the direct
        // command below can load it.
        run(other, yaml, new HashMap<>(), FlowValidateCommandStep.COMMAND_NAME);
        // Validate returns the FlowFileLoad under the "flowFilePath" result, and it is taken from
        // here for the flow run.
        Scope.child(Scope.Attr.resourceAccessor.name(), new DirectoryResourceAccessor(other), () -> load[0] =
                (FlowFileLoad) new CommandScope(FlowValidateCommandStep.COMMAND_NAME).addArgumentValue("flowFile", other.resolve("flow.yaml").toString())
                        .execute().getResult("flowFilePath"));
        Map<String, Object> args = new HashMap<>();
        // The parsed FlowFile is handed in as the flowFileDTO argument instead of being read from
        // disk.
        args.put("flowFileDTO", load[0].flowFile);
        // The flow.yaml written here is not valid YAML, so "handed in" appearing in the output
        // proves the handed-in object was used.
        String shown = run(dir, "not: [a flow file", args, FlowCommandStep.COMMAND_NAME);
        assertTrue(shown.contains("handed in"), shown);
    }

    @Test
    void loadFaultsFailTheCommandAndCheckFaultsFailValidation() throws Exception {
        // Strict parsing is the default, so an unknown stage key fails validate, and the message
        // names both the file and the key.
        String unknownKey = "stages:\n  S:\n    colour: red\n    actions:\n      - {type: shell, command: echo ok}\n";
        String message = assertThrows(CommandExecutionException.class,
                () -> run(dir, unknownKey, new HashMap<>(), FlowValidateCommandStep.COMMAND_NAME)).getMessage();
        assertTrue(message.contains("flow.yaml") && message.contains("unknown key 'colour'"), message);

        Map<String, Object> lenient = new HashMap<>();
        lenient.put("flowFileStrictParsing", false);
        // With strict parsing off, the unknown key is accepted and the same file validates.
        assertTrue(run(dir, unknownKey, lenient, FlowValidateCommandStep.COMMAND_NAME).contains("is valid"));

        message = assertThrows(CommandExecutionException.class,
                () -> run(dir, "stages:\n  S:\n    actions: {type: shell}\n", lenient, FlowCommandStep.COMMAND_NAME)).getMessage();
        assertTrue(message.contains("'stages.S.actions' must be a list"), message);

        message = assertThrows(CommandExecutionException.class, () -> run(dir, "stages: [", lenient, FlowValidateCommandStep.COMMAND_NAME)).getMessage();
        assertTrue(message.contains("is not valid YAML"), message);

        Map<String, Object> missing = new HashMap<>();
        missing.put("flowFile", dir.resolve("missing.yaml").toString());
        // The flowFile entry in args replaces the written file's path, so the command looks for
        // missing.yaml instead.
        message = assertThrows(CommandExecutionException.class, () -> run(dir, "", missing, FlowValidateCommandStep.COMMAND_NAME)).getMessage();
        assertTrue(message.contains("missing.yaml' not found"), message);

        // Three check faults: an unknown Liquibase command, an unknown action type and a shell
        // action with no command.
        String shown = run(dir, "stages:\n  S:\n    actions:\n      - {type: liquibase, command: updat}\n      - {type: sh, command: ls}\n"
                + "      - {type: shell}\nendStage:\n  actions:\n    - {type: shell, command: echo must not run}\n", new HashMap<>(), FlowCommandStep.COMMAND_NAME);
        assertTrue(shown.contains("unknown command 'updat'") && shown.contains("unknown type 'sh'") && shown.contains("no command given"), shown);
        // These faults are reported rather than thrown, so run returns. All three are counted, the
        // end stage does not run, and no "validated" result is set.
        assertTrue(shown.contains("3 error(s)") && !shown.contains("must not run\n") && shown.contains("validated=null"), shown);
        // No "Executing" message appears, so no action started.
        assertEquals(-1, shown.indexOf("Executing"), shown);
    }
}
