/*
 * Validates a flow file. run either takes a FlowFile already passed in as FLOW_FILE_DTO or loads
 * one through load. load reads the YAML and builds the FlowFile, its stages and their actions
 * through stage, action, condition and map, expanding variables as it goes. Any fault in the
 * file's shape stops the load as an IllegalArgumentException, which run turns into a
 * CommandExecutionException. Faults of single actions are then collected across all stages and the
 * end stage. Each is sent to the UI as an error and summed up in a final message and the
 * "validated" result.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.flow.action.Action;
import com.dradedex.liquibase.ext.flow.action.FlowShellCommandAction;
import com.dradedex.liquibase.ext.flow.action.LiquibaseCommandAction;
import com.dradedex.liquibase.ext.flow.file.Condition;
import com.dradedex.liquibase.ext.flow.file.FlowFile;
import com.dradedex.liquibase.ext.flow.file.FlowFileLoad;
import com.dradedex.liquibase.ext.flow.file.FlowVariableExpander;
import com.dradedex.liquibase.ext.flow.file.Stage;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandFactory;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.exception.CommandExecutionException;
import liquibase.parser.core.yaml.YamlParser;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * The flow validate command loads a flow file, reports each fault in it and gives the results
 * "validated" and "flowFilePath" (the load).
 */
public class FlowValidateCommandStep extends AbstractFlowCommand {

    /**
     * Registered on the command line as "flow validate".
     */
    public static final String[] COMMAND_NAME = { "flow", "validate" };
    public static final CommandArgumentDefinition<String> FLOW_FILE;
    public static final CommandArgumentDefinition<String> FLOW_INTEGRATION;
    public static final CommandArgumentDefinition<Boolean> FLOW_FILE_STRICT_PARSING;
    public static final CommandArgumentDefinition<String> FLOW_SHELL_INTERPRETER;
    public static final CommandArgumentDefinition<Boolean> FLOW_SHELL_KEEP_TEMP_FILES;
    public static final CommandArgumentDefinition<FlowFile> FLOW_FILE_DTO;

    /**
     * These key lists are enforced only with strict parsing; other maps, such as globalVariables
     * and cmdArgs, take any key.
     */
    private static final List<String> ROOT_KEYS = Arrays.asList("globalVariables", "stages", "endStage");
    private static final List<String> STAGE_KEYS = Arrays.asList("if", "globalArgs", "actions");
    private static final List<String> ACTION_KEYS = Arrays.asList("type", "command", "cmdArgs", "if");

    static {
        final CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        // The flow command hands on each of these that was set, so they are the same arguments.
        FLOW_FILE = builder.addArgument(FlowCommandStep.FLOW_FILE).build();
        FLOW_INTEGRATION = builder.addArgument(FlowCommandStep.FLOW_INTEGRATION).build();
        FLOW_FILE_STRICT_PARSING = builder.addArgument(FlowCommandStep.FLOW_FILE_STRICT_PARSING).build();
        FLOW_SHELL_INTERPRETER = builder.addArgument(FlowCommandStep.FLOW_SHELL_INTERPRETER).build();
        FLOW_SHELL_KEEP_TEMP_FILES = builder.addArgument(FlowCommandStep.FLOW_SHELL_KEEP_TEMP_FILES).build();
        FLOW_FILE_DTO = builder.addArgument(FlowCommandStep.FLOW_FILE_DTO).build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][] { COMMAND_NAME };
    }

    @Override
    public void adjustCommandDefinition(final CommandDefinition commandDefinition) {
        super.adjustCommandDefinition(commandDefinition);
        commandDefinition.setShortDescription(ProStringUtil.markWithPro("Validate a liquibase flow-file and report each fault in it."));
    }

    @Override
    public void run(final CommandResultsBuilder resultsBuilder) throws Exception {
        final CommandScope commandScope = resultsBuilder.getCommandScope();
        final String path = commandScope.getArgumentValue(FLOW_FILE);
        final FlowFile flowFileDTO = commandScope.getArgumentValue(FLOW_FILE_DTO);
        // The shell settings go into a child scope under their argument names. Scope lookups made
        // while loading, such as the interpreter lookup in FlowShellCommandAction.execute, then
        // find them.
        final Map<String, Object> shellValues = new HashMap<>();
        shellValues.put(FLOW_SHELL_INTERPRETER.getName(), commandScope.getArgumentValue(FLOW_SHELL_INTERPRETER));
        shellValues.put(FLOW_SHELL_KEEP_TEMP_FILES.getName(), commandScope.getArgumentValue(FLOW_SHELL_KEEP_TEMP_FILES));
        final FlowFile flowFile;
        try {
            // A FlowFile passed in is validated as it is, without reading the file. Strict parsing
            // applies only when the argument is true, so null means lenient.
            flowFile = flowFileDTO != null ? flowFileDTO
                    : Scope.child(shellValues, () -> load(path, Boolean.TRUE.equals(commandScope.getArgumentValue(FLOW_FILE_STRICT_PARSING))));
        } catch (final IllegalArgumentException e) {
            // Only the load's IllegalArgumentException is converted; an IOException from reading
            // passes through unchanged.
            throw new CommandExecutionException(e.getMessage(), e);
        }

        final List<String> faults = new ArrayList<>();
        // The stages are copied in file order so the end stage can be appended last without
        // changing the FlowFile; null stages become an empty map.
        final Map<String, Stage> stages = new LinkedHashMap<>(flowFile.getStages() == null ? Collections.emptyMap() : flowFile.getStages());
        stages.put("endStage", flowFile.getEndStage());
        stages.forEach((name, stage) -> {
            // Null stages, a null end stage and stages without actions are skipped. Actions are
            // counted from 1, so the third action is reported as "action 3".
            for (int i = 0; stage != null && stage.getActions() != null && i < stage.getActions().size(); i++) {
                faults.addAll(check(stage.getActions().get(i), "Stage '" + name + "', action " + (i + 1) + ": "));
            }
        });
        for (final String fault : faults) {
            Scope.getCurrentScope().getUI().sendErrorMessage(fault);
        }
        if (faults.isEmpty()) {
            Scope.getCurrentScope().getUI().sendMessage("Flow file '" + path + "' is valid.");
        } else {
            Scope.getCurrentScope().getUI().sendErrorMessage("Flow file '" + path + "' is not valid: " + faults.size() + " error(s) found.");
        }
        // validated is true only when no action fault was found.
        resultsBuilder.addResult("validated", faults.isEmpty());
        resultsBuilder.addResult("flowFilePath", new FlowFileLoad(path, flowFile));
    }

    private static List<String> check(final Action action, final String where) {
        final List<String> faults = new ArrayList<>();
        // A missing or misspelled type is reported; for example, a null type gives "unknown type
        // 'null'". One action may yield both a type fault and a command fault.
        if (!Action.LIQUIBASE.equals(action.getType()) && !Action.SHELL.equals(action.getType())) {
            faults.add(where + "unknown type '" + action.getType() + "'; use 'liquibase' or 'shell'.");
        }
        // Only liquibase commands are looked up; a shell command passes once it is not blank.
        if (action.getCommand() == null || action.getCommand().trim().isEmpty()) {
            faults.add(where + "no command given.");
        } else if (Action.LIQUIBASE.equals(action.getType())) {
            try {
                // getActualCommandName maps the written name to a registered one.
                // getCommandDefinition throws IllegalArgumentException when none exists, and that
                // becomes a fault.
                Scope.getCurrentScope().getSingleton(CommandFactory.class)
                        .getCommandDefinition(LiquibaseCommandAction.getActualCommandName(action.getCommand()));
            } catch (final IllegalArgumentException e) {
                faults.add(where + "unknown command '" + action.getCommand() + "'.");
            }
        }
        return faults;
    }

    /**
     * Every fault of the file itself is thrown as an IllegalArgumentException naming the file.
     */
    private static FlowFile load(final String path, final boolean strict) throws IOException {
        final Resource resource = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class).getResource(path);
        if (resource == null || !resource.exists()) {
            throw new IllegalArgumentException("Flow file '" + path + "' not found.");
        }
        final Object root;
        try (InputStream inputStream = resource.openInputStream()) {
            // SafeConstructor builds only plain YAML types such as maps, lists and scalars, using
            // Liquibase's loader options. An empty file yields a null root, which map turns into
            // an empty map and so into a flow with no stages.
            root = new Yaml(new SafeConstructor(YamlParser.createLoaderOptions())).load(inputStream);
        } catch (final YAMLException e) {
            throw new IllegalArgumentException("Flow file '" + path + "' is not valid YAML: " + e.getMessage(), e);
        }
        // The root must be a map; with strict parsing it may hold only globalVariables, stages and
        // endStage.
        final Map<String, Object> rootMap = map(root, path, "the top level", ROOT_KEYS, strict);
        final FlowFile flowFile = new FlowFile();
        // Shell commands in the global variables run first. The variables are then expanded with
        // themselves as the lookup table, and every stage, action and condition is expanded
        // against the result.
        final Map<String, Object> variables = FlowVariableExpander.execShellCommandsToExpand(
                map(rootMap.get("globalVariables"), path, "globalVariables", null, strict));
        flowFile.setGlobalVariables(FlowVariableExpander.expandVariables(variables, variables));

        final LinkedHashMap<String, Stage> stages = new LinkedHashMap<>();
        // A stage written with no value stays in the map as null, which run skips; any other stage
        // is built with the location "stages.<name>" for messages.
        map(rootMap.get("stages"), path, "stages", null, strict).forEach((name, stage) ->
                stages.put(name, stage == null ? null : stage(stage, path, "stages." + name, strict, flowFile.getGlobalVariables())));
        flowFile.setStages(stages);
        // Without an endStage key, no end stage is set here.
        if (rootMap.get("endStage") != null) {
            flowFile.setEndStage(stage(rootMap.get("endStage"), path, "endStage", strict, flowFile.getGlobalVariables()));
        }
        return flowFile;
    }

    private static Stage stage(final Object value, final String path, final String where, final boolean strict, final Map<String, Object> variables) {
        final Map<String, Object> stageMap = map(value, path, where, STAGE_KEYS, strict);
        final Stage stage = new Stage();
        // The condition is kept raw and bound to the global variables; it is not expanded here.
        stage.setCondition(condition(stageMap.get("if"), variables));
        // globalArgs are set only when the key is present, and their values are expanded against
        // the global variables.
        if (stageMap.containsKey("globalArgs")) {
            stage.setGlobalArgs(FlowVariableExpander.expandVariables(map(stageMap.get("globalArgs"), path, where + ".globalArgs", null, strict), variables));
        }
        final Object actions = stageMap.get("actions");
        // A missing actions entry gives a stage without actions, but any value other than a list
        // fails the load.
        if (actions != null && !(actions instanceof List)) {
            throw new IllegalArgumentException("Flow file '" + path + "': '" + where + ".actions' must be a list.");
        }
        int index = 0;
        for (final Object action : actions == null ? Collections.emptyList() : (List<?>) actions) {
            // Locations count from 0, so the first action is "stages.deploy.actions[0]", whereas
            // run reports the same action as "action 1".
            stage.getActions().add(action(action, path, where + ".actions[" + index++ + "]", strict, variables));
        }
        return stage;
    }

    private static Action action(final Object value, final String path, final String where, final boolean strict, final Map<String, Object> variables) {
        final Map<String, Object> actionMap = map(value, path, where, ACTION_KEYS, strict);
        // String.valueOf lets numeric or boolean YAML scalars serve as commands.
        final String command = actionMap.get("command") == null ? null : String.valueOf(actionMap.get("command"));
        // The expansion reuses expandVariables by wrapping the command in a one-entry map under
        // "command".
        final String expandedCommand = command == null ? null
                : (String) FlowVariableExpander.expandVariables(Collections.singletonMap("command", command), variables).get("command");
        final Action action;
        // Any type other than "shell", including null or a misspelling, builds a
        // LiquibaseCommandAction that carries that type, so check can report it.
        if (Action.SHELL.equals(actionMap.get("type"))) {
            final FlowShellCommandAction shellAction = new FlowShellCommandAction();
            // A shell action keeps both the raw and the expanded command; FlowShellCommandAction
            // runs only the expanded one.
            shellAction.setCommand(command);
            shellAction.setExpandedCommand(expandedCommand);
            action = shellAction;
        } else {
            final LiquibaseCommandAction liquibaseAction = new LiquibaseCommandAction();
            liquibaseAction.setType(actionMap.get("type") == null ? null : String.valueOf(actionMap.get("type")));
            liquibaseAction.setCommand(expandedCommand);
            // cmdArgs must be a map or the load fails; they are read only for liquibase actions.
            liquibaseAction.setCmdArgs(FlowVariableExpander.expandVariables(map(actionMap.get("cmdArgs"), path, where + ".cmdArgs", null, strict), variables));
            action = liquibaseAction;
        }
        action.setCondition(condition(actionMap.get("if"), variables));
        return action;
    }

    private static Condition condition(final Object value, final Map<String, Object> variables) {
        // Non-string values become their text, so a YAML boolean true becomes "true".
        return value == null ? null : new Condition(String.valueOf(value), variables);
    }

    /**
     * A missing value gives an empty map. With strict parsing, a key that is not allowed there
     * fails the load; allowedKeys null allows any key.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(final Object value, final String path, final String where, final List<String> allowedKeys, final boolean strict) {
        if (value == null) {
            // A fresh mutable map lets callers read a missing section like an empty one.
            return new LinkedHashMap<>();
        }
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Flow file '" + path + "': '" + where + "' must be a map.");
        }
        // Keys are turned into strings, so a YAML key 1 becomes "1"; the loaded map's iteration
        // order is kept.
        final Map<String, Object> result = new LinkedHashMap<>();
        ((Map<Object, Object>) value).forEach((key, entry) -> result.put(String.valueOf(key), entry));
        if (strict && allowedKeys != null) {
            // The first key that is not allowed stops the load, and the message names the location
            // and the allowed keys.
            for (final String key : result.keySet()) {
                if (!allowedKeys.contains(key)) {
                    throw new IllegalArgumentException("Flow file '" + path + "': unknown key '" + key + "' in '" + where
                            + "'. Allowed keys: " + allowedKeys + ".");
                }
            }
        }
        return result;
    }
}
