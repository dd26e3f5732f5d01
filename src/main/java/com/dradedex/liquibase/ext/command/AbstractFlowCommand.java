package com.dradedex.liquibase.ext.command;

import liquibase.command.AbstractCommandStep;

/**
 * The base of the flow commands.
 */
public abstract class AbstractFlowCommand extends AbstractCommandStep {
}
