/*
 * Holds one parsed flow file as plain mutable state. The getters return the live collections, so a
 * caller that changes a returned map changes the flow file itself.
 */
package com.dradedex.liquibase.ext.flow.file;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A loaded flow file: its expanded global variables, its stages in file order and its end stage.
 */
public class FlowFile {
    private Map<String, Object> globalVariables = new LinkedHashMap<>();
    /**
     * A LinkedHashMap keeps stages in the order they were put, which is file order. The getter and
     * setter name the concrete type, so a plain unordered Map can't be set here.
     */
    private LinkedHashMap<String, Stage> stages = new LinkedHashMap<>();
    /**
     * Null until set. FlowFileRoot checks for null before describing it.
     */
    private Stage endStage;

    public Map<String, Object> getGlobalVariables() {
        return globalVariables;
    }

    public void setGlobalVariables(Map<String, Object> globalVariables) {
        this.globalVariables = globalVariables;
    }

    public LinkedHashMap<String, Stage> getStages() {
        return stages;
    }

    public void setStages(LinkedHashMap<String, Stage> stages) {
        this.stages = stages;
    }

    public Stage getEndStage() {
        return endStage;
    }

    public void setEndStage(Stage endStage) {
        this.endStage = endStage;
    }
}
