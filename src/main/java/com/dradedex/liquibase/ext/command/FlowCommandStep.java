/*
 * Defines the "flow" command, which gets a loaded flow file from a separate validate command, runs
 * each stage's actions in order, and then runs the end stage even when a stage fails. validate
 * runs the flow validate command and keeps its validated flag and loaded file in instance fields
 * that run reads, so validate must be called on the same instance before run. While a stage runs,
 * its global args are registered as a configuration provider, and each action runs in a child
 * scope that carries the shell interpreter. Afterwards, output streams this flow added to the
 * shared static map are closed, and the flow outcome is written to the MDC for one log line.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.flow.action.Action;
import com.dradedex.liquibase.ext.flow.action.LiquibaseCommandAction;
import com.dradedex.liquibase.ext.flow.file.FlowFile;
import com.dradedex.liquibase.ext.flow.file.FlowFileLoad;
import com.dradedex.liquibase.ext.flow.file.Stage;
import com.dradedex.liquibase.ext.flow.provider.StageGlobalArgsValueProvider;
import com.dradedex.liquibase.ext.logging.structured.mdc.customobjects.FlowFileRoot;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.io.OutputStream;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResults;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.CommandValidationException;
import liquibase.logging.mdc.MdcObject;
import lombok.SneakyThrows;

public class FlowCommandStep extends AbstractFlowCommand {

    /**
     * Used both to build the argument definitions below and as this step's only command name in
     * defineCommandNames.
     */
    public static final String[] COMMAND_NAME = { "flow" };
    public static final CommandArgumentDefinition<String> FLOW_FILE;
    public static final CommandArgumentDefinition<String> FLOW_INTEGRATION;
    public static final CommandArgumentDefinition<Boolean> FLOW_FILE_STRICT_PARSING;

    public static final CommandArgumentDefinition<String> FLOW_SHELL_INTERPRETER;
    public static final CommandArgumentDefinition<Boolean> FLOW_SHELL_KEEP_TEMP_FILES;

    public static final CommandArgumentDefinition<FlowFile> FLOW_FILE_DTO;

    public static final String DEFAULT_FLOW_FILE_NAME = "liquibase.flowfile.yaml";

    public static final String BANNER = "******************************************************************************";
    public static final String STATUS_CODE = "statusCode";
    public static final String FAIL = "Fail";
    public static final String SUCCESS = "Success";

    /**
     * Holds the "validated" result of the validate command; run treats null and false alike and
     * skips execution.
     */
    private Boolean validated;
    /**
     * Holds the result that the validate command stores under the key "flowFilePath"; its flowFile
     * field supplies the stages, and it is also passed into the MDC flow root object.
     */
    private FlowFileLoad flowFileLoad;

    static {
        // All arguments are built on this one builder, so they belong to the "flow" command and
        // exist once the class loads.
        final CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        FLOW_FILE = builder.argument("flowFile", String.class).defaultValue(DEFAULT_FLOW_FILE_NAME)
                .description(
                        "The path to the configuration yaml file which contains one or more 'stages' of commands to be executed in a liquibase flow operation. Defaults to yaml file named \""
                                + DEFAULT_FLOW_FILE_NAME + "\" in the current working directory.")
                .build();
        // Hidden from help output, and it defaults to "cli" when not given.
        FLOW_INTEGRATION = builder
                .argument("flowIntegration", String.class)
                .hidden()
                .defaultValue("cli")
                .description("Name of the integration that is executing flow")
                .build();
        FLOW_FILE_STRICT_PARSING = builder.argument("flowFileStrictParsing", Boolean.class)
                .defaultValue(true)
                .description(
                        "Parse flow-file YAML to allow only Liquibase flow-file specific properties, indentations, and structure.")
                .build();
        // Has no default, so reading it returns null unless the user set it.
        FLOW_SHELL_INTERPRETER = builder.argument("flowShellInterpreter", String.class)
                .description("The default interpreter used to execute shell commands. EXAMPLES: bash, sh, cmd.")
                .build();
        FLOW_SHELL_KEEP_TEMP_FILES = builder.argument("flowShellKeepTempFiles", Boolean.class)
                .defaultValue(false)
                .description("Do not delete temporary files created by the shell command execution")
                .build();

        // Hidden and without a default, so it stays null unless a caller sets it directly.
        FLOW_FILE_DTO = builder.argument("flowFileDTO", FlowFile.class)
                .description("An already loaded FlowFile object")
                .hidden()
                .build();
    }

    @Override
    public void validate(final CommandScope commandScope) throws CommandValidationException {
        super.validate(commandScope);
        try {
            // Only values the user set are copied, so each argument left unset falls back to the
            // validate command's own default instead of this command's; for example, an unset
            // flowFile is not passed on at all.
            final CommandScope validateScope = new CommandScope(FlowValidateCommandStep.COMMAND_NAME);
            // pass on only the arguments that were explicitly set
            for (final Map.Entry<String, CommandArgumentDefinition<?>> entry : validateScope.getCommand().getArguments()
                    .entrySet()) {
                final ConfiguredValue<?> configuredValue = commandScope.getConfiguredValue(entry.getValue());
                if (!configuredValue.wasDefaultValueUsed()) {
                    validateScope.addArgumentValue(entry.getKey(), configuredValue.getValue());
                }
            }
            // A failure here is logged with its cause and rethrown below as a validation exception
            // that keeps only the message.
            final CommandResults results = validateScope.execute();
            validated = (Boolean) results.getResult("validated");
            flowFileLoad = (FlowFileLoad) results.getResult("flowFilePath");
        } catch (final CommandExecutionException e) {
            Scope
                    .getCurrentScope()
                    .getLog(getClass())
                    .severe("Error during validation", e);
            throw new CommandValidationException("Error during validation: " + e.getMessage());
        }
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][] { COMMAND_NAME };
    }

    /*
     * if the validated result is null or false (NOT true) then quit
     */
    @Override
    @SuppressWarnings("PMD.CloseResource")
    public void run(final CommandResultsBuilder resultsBuilder) throws CommandExecutionException {
        // Status code 0 is still reported when nothing runs, so a caller cannot tell a skipped
        // flow from a successful one by this result alone.
        if (validated == null || Boolean.FALSE.equals(validated)) {
            resultsBuilder.addResult(STATUS_CODE, 0);
            return;
        }
        FlowFile flowFile;
        if (flowFileLoad != null) {
            flowFile = flowFileLoad.flowFile;
        } else {
            flowFile = null;
        }

        if (flowFile == null) {
            // still catch the case of a null flowfile
            resultsBuilder.addResult(STATUS_CODE, 0);
            return;
        }
        final CommandScope flowFileCommandScope = resultsBuilder.getCommandScope();
        final LinkedHashMap<String, Stage> stages = flowFile.getStages();
        // Instant.toString gives an ISO-8601 instant in UTC; it becomes the flowStart MDC value.
        final String startTime = Instant.ofEpochMilli(new Date().getTime()).toString();

        // Set to each stage key just before that stage runs, so when an exception escapes it names
        // the stage that threw.
        String failedStage = null;
        // Snapshot of the streams already open before this flow starts; only these survive the
        // cleanup in the finally block.
        final Set<String> outerOutputFiles = new HashSet<>(LiquibaseCommandAction.OPENED_OUTPUT_STREAMS.keySet());
        try {
            if ((stages != null) && !stages.isEmpty()) {
                // The loaded flow file is saved here and put back once every stage has finished,
                // so the MDC record below uses the value that validate produced.
                final FlowFileLoad cache = this.flowFileLoad;
                for (final Map.Entry<String, Stage> entry : stages.entrySet()) {
                    final String stageKey = entry.getKey();
                    failedStage = stageKey;
                    executeStage(entry.getValue(), stageKey, resultsBuilder);
                }
                this.flowFileLoad = cache;
            } else {
                Scope.getCurrentScope().getUI().sendMessage("No stages found.");
            }
        } catch (CommandExecutionException e) {
            // On failure the MDC record is written before the end stage runs, while on success it
            // is written after it.
            addFlowInfoToMdc(flowFile, flowFileCommandScope, stages, startTime, failedStage, e.getMessage());
            Scope
                    .getCurrentScope()
                    .getLog(FlowCommandStep.class)
                    .warning("Exception occurred");
            throw e;
        } finally {
            try {
                // always execute the endStage
                executeStage(flowFile.getEndStage(), "endStage", resultsBuilder);
            } finally {
                // Every stream this flow opened is closed and taken out of the shared map even if
                // the end stage threw; an outer flow's streams stay open. A failed close is logged
                // and the loop moves on, so one bad stream never leaves the others open.
                for (final Map.Entry<String, OutputStream> entry : LiquibaseCommandAction.OPENED_OUTPUT_STREAMS
                        .entrySet()) {

                    final OutputStream stream = entry.getValue();
                    final String key = entry.getKey();

                    if (outerOutputFiles.contains(key)) {
                        continue;
                    }
                    try {
                        stream.close();
                    } catch (final Exception e) {
                        Scope.getCurrentScope().getLog(getClass()).warning("Failed to close output stream for file " + key, e);
                    }
                }
                // Removing through the key set view drops every entry added during this flow and
                // keeps only the snapshotted keys.
                LiquibaseCommandAction.OPENED_OUTPUT_STREAMS.keySet().retainAll(outerOutputFiles);
            }
        }
        // Reached only when no stage threw, so failedStage is passed as null and the outcome is
        // recorded as Success.
        addFlowInfoToMdc(flowFile, flowFileCommandScope, stages, startTime, null, null);
        resultsBuilder.addResult(STATUS_CODE, 0);
    }

    @SneakyThrows
    private void addFlowInfoToMdc(final FlowFile flowFile, final CommandScope flowFileCommandScope,
            final LinkedHashMap<String, Stage> stages, final String startTime, final String failedStage, final String failedMessage) {
        // With no stages, nothing is written to the MDC, whether or not the flow succeeded.
        if ((stages != null) && !stages.isEmpty()) {
            final String endTime = Instant.ofEpochMilli(new Date().getTime()).toString();
            // Clearing first drops values left by earlier actions, such as liquibaseCommandName,
            // so the completion log carries only flow data.
            Scope.getCurrentScope().getMdcManager().clear();
            final String flowFilePath = flowFileCommandScope.getConfiguredValue(FLOW_FILE).getValue();
            final Stage endStage = flowFile.getEndStage();
            final FlowFileRoot flowFileRoot = new FlowFileRoot(flowFilePath, flowFileLoad, stages, endStage);
            // Try-with-resources removes these values again after the single info log; on success
            // handleFlowFileError returns null, which try-with-resources accepts and skips when
            // closing.
            try (final MdcObject startTimeMdc = Scope.getCurrentScope().addMdcValue("flowStart", startTime);
                    final MdcObject flowFileRootMdc = Scope.getCurrentScope().addMdcValue("flowFileRoot", flowFileRoot);
                    final MdcObject endTimeMdc = Scope.getCurrentScope().addMdcValue("flowStop", endTime);
                    final MdcObject flowFileOutcomeStatus = Scope.getCurrentScope()
                            .addMdcValue("flowFileOutcome", failedStage != null ? FAIL : SUCCESS);
                    @SuppressWarnings("PMD.UnusedLocalVariable")
                    final MdcObject flowFileError = handleFlowFileError(failedStage, failedMessage)) {
                Scope.getCurrentScope().getLog(getClass()).info("Flow command complete");
                // The failed stage has no object of its own to close, so it is removed here.
                Scope.getCurrentScope().getMdcManager().remove("flowFileFailedStage");
            }
        }
    }

    /**
     * Adds the failed stage and message, but returns only the message object for closing, which is
     * why the caller removes the stage key by hand.
     */
    private MdcObject handleFlowFileError(final String failedStage, final String failedMessage) {
        if (failedStage == null) {
            return null;
        }

        Scope.getCurrentScope().addMdcValue("flowFileFailedStage", failedStage);
        return Scope.getCurrentScope().addMdcValue("flowFileFailedMessage", failedMessage);
    }

    /**
     * Null stages and stages with no actions only print a banner, which covers a flow file without
     * an end stage.
     */
    private void executeStage(final Stage stage, final String stageKey, final CommandResultsBuilder results)
            throws CommandExecutionException {
        if (stage == null) {
            Scope.getCurrentScope().getUI().sendMessage(createBanner("Empty stage '" + stageKey + "' found"));
            return;
        }

        if (stage.getActions() == null || stage.getActions().isEmpty()) {
            Scope.getCurrentScope().getUI().sendMessage(createBanner("No actions found for Stage: " + stageKey));
            return;
        }

        // if the stage has a condition, evaluate that as well
        if (stage.getCondition() != null && !stage.getCondition().evaluate()) {
            Scope.getCurrentScope().getUI().sendMessage(createBanner(
                    "Skipping stage: " + stageKey + " because condition '" + stage.getCondition().getRawConditionText()
                            + "' evaluated to false."));
            return;
        }

        // The provider is registered only for the duration of this stage's actions; the finally
        // block unregisters it even when an action throws, so one stage's global args never reach
        // the next stage or the end stage.
        final LiquibaseConfiguration liquibaseConfiguration = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
        final StageGlobalArgsValueProvider globalArgsValueProvider = new StageGlobalArgsValueProvider(stage.getGlobalArgs());

        try {
            liquibaseConfiguration.registerProvider(globalArgsValueProvider);

            Scope.getCurrentScope().getUI().sendMessage(createBanner("Executing Stage: " + stageKey));

            for (final Action action : stage.getActions()) {
                runAction(results, action);
            }
        } finally {
            liquibaseConfiguration.unregisterProvider(globalArgsValueProvider);
        }
    }

    /**
     * An action whose condition evaluates to false is skipped with a banner, and the rest of the
     * stage still runs.
     */
    private void runAction(final CommandResultsBuilder results, final Action action) throws CommandExecutionException {
        // if the action has a condition, evaluate that as well
        if (action.getCondition() != null && !action.getCondition().evaluate()) {
            Scope.getCurrentScope().getUI().sendMessage(createBanner(
                    "Skipping action: " + action + " because condition '" + action.getCondition().getRawConditionText()
                            + "' evaluated to false."));
            return;
        }

        try {
            // Added to the current scope rather than the child scope, so it stays in place after
            // the action until addFlowInfoToMdc clears the MDC.
            Scope.getCurrentScope().addMdcValue("liquibaseCommandName", "flow");
            final CommandScope commandScope = results.getCommandScope();
            final Map<String, Object> values = new HashMap<>();
            // Null when the argument was not given, and it is passed on as null in that case.
            final Object flowShellInterpreter = commandScope.getArgumentValue(FLOW_SHELL_INTERPRETER);
            values.put(FLOW_SHELL_INTERPRETER.getName(), flowShellInterpreter);
            // Actions read the interpreter from the scope, under the argument's name, while they
            // execute.
            Scope.child(values, () -> {
                Scope.getCurrentScope().getUI().sendMessage(createBanner(String.format("Executing %s", action)));
                action.execute(results);
                Scope.getCurrentScope().getUI().sendMessage("");
            });
        } catch (final Exception e) {
            // Every exception, including a CommandExecutionException, is wrapped here, so run's
            // catch block always sees a CommandExecutionException and records the current stage as
            // failed.
            throw new CommandExecutionException(e);
        }

    }

    private String createBanner(final String message) {
        // For the message "Executing Stage: s1" this gives five lines: the star bar, "* ", "*
        // Executing Stage: s1", "* " and the bar again, each ended by the platform line separator.
        return String.format("%s%n* %n* %s%n* %n%s%n", BANNER, message, BANNER);
    }

    @Override
    public void adjustCommandDefinition(final CommandDefinition commandDefinition) {
        // The short description passes through ProStringUtil.markWithPro before it is set on the
        // definition.
        super.adjustCommandDefinition(commandDefinition);
        commandDefinition
                .setShortDescription(ProStringUtil.markWithPro(
                        "Run a series of commands contained in one or more stages, as configured in a liquibase flow-file."));
    }
}
