/*
 * Mutable holder for one stage. The flow reads its actions in list order, its condition to decide
 * whether the stage runs, and its global args, which apply only while this stage's actions
 * execute.
 */
package com.dradedex.liquibase.ext.flow.file;

import com.dradedex.liquibase.ext.flow.action.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A stage of a flow file: its actions, an optional condition and optional Liquibase global args
 * that hold only while its actions run.
 */
public class Stage {
    /**
     * Starts as an empty list, so a stage with no actions gives an empty loop rather than a null.
     */
    private List<Action> actions = new ArrayList<>();
    private Condition condition;
    /**
     * Unlike actions, this starts as null rather than an empty map, so readers must check for
     * null.
     */
    private Map<String, Object> globalArgs;

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public Map<String, Object> getGlobalArgs() {
        return globalArgs;
    }

    public void setGlobalArgs(Map<String, Object> globalArgs) {
        this.globalArgs = globalArgs;
    }
}
