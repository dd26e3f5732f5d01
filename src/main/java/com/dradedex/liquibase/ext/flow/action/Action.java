/*
 * Holds what every flow action shares, namely its type, command and condition, while subclasses
 * supply execute to run it.
 */
package com.dradedex.liquibase.ext.flow.action;

import com.dradedex.liquibase.ext.flow.file.Condition;

import liquibase.command.CommandResultsBuilder;

/**
 * One entry of a stage's actions: its type, its command and an optional condition.
 */
public abstract class Action {
    /**
     * The two accepted values of type; FlowValidateCommandStep reports any other value.
     */
    public static final String LIQUIBASE = "liquibase";
    public static final String SHELL = "shell";

    protected String type;
    protected String command;
    private Condition condition;

    /**
     * Receives the flow command's results builder, from which subclasses read the output stream or
     * the command arguments.
     */
    public abstract void execute(CommandResultsBuilder resultsBuilder) throws Exception;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        // For example, "shell action 'echo hi'".
        return type + " action '" + command + "'";
    }
}
