/*
 * Turns a loaded flow into the nested maps and lists that are logged when a flow finishes. It
 * records the path, each stage in file order and the end stage. Each stage is reduced to its name
 * and the type and command of each action, and the Lombok accessors let the log formatter read and
 * write every property.
 */
package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import com.dradedex.liquibase.ext.flow.action.Action;
import com.dradedex.liquibase.ext.flow.file.FlowFileLoad;
import com.dradedex.liquibase.ext.flow.file.Stage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.logging.mdc.CustomMdcObject;
import lombok.Getter;
import lombok.Setter;

/**
 * What a finished flow logs: the flow file's path and, for each stage and the end stage, its name
 * and its actions. Each property has a setter too, since the log formatter writes only properties
 * that can be read and written.
 */
@Getter
@Setter
public class FlowFileRoot implements CustomMdcObject {
    /**
     * The path of the flow file that ran; the argument constructor prefers the path held in the
     * FlowFileLoad.
     */
    private String flowFilePath;
    /**
     * One map per stage, each with a "name" key and an "actions" key, in the order the stages were
     * given.
     */
    private List<Map<String, Object>> stages = new ArrayList<>();
    /**
     * Null when no end stage was given, so the logged record then has no end-stage entry to
     * describe.
     */
    private Map<String, Object> endStage;

    /**
     * For the service registration.
     */
    public FlowFileRoot() {
    }

    public FlowFileRoot(String flowFilePath, FlowFileLoad flowFileLoad, LinkedHashMap<String, Stage> stages, Stage endStage) {
        // The loaded path wins when it is present. For example, a load whose path is "x/flow.yaml"
        // combined with an argument "y" gives "x/flow.yaml". The argument is used only when the
        // load or its path is null.
        this.flowFilePath = flowFileLoad != null && flowFileLoad.path != null ? flowFileLoad.path : flowFilePath;
        if (stages != null) {
            // LinkedHashMap.forEach walks the stages in insertion order, so the logged list keeps
            // file order.
            stages.forEach((name, stage) -> this.stages.add(describe(name, stage)));
        }
        if (endStage != null) {
            // The end stage gets the fixed name "endStage" because, unlike other stages, it has no
            // map key to take its name from.
            this.endStage = describe("endStage", endStage);
        }
    }

    /**
     * Builds {name, actions}, where each action becomes a {type, command} map and nothing else is
     * logged about it. A null stage or a null action list gives an empty actions list, never a
     * missing key.
     */
    private static Map<String, Object> describe(String name, Stage stage) {
        List<Map<String, String>> actions = new ArrayList<>();
        if (stage != null && stage.getActions() != null) {
            for (Action action : stage.getActions()) {
                Map<String, String> described = new LinkedHashMap<>();
                described.put("type", action.getType());
                described.put("command", action.getCommand());
                actions.add(described);
            }
        }
        // The insertion order puts "name" before "actions" in the logged output.
        Map<String, Object> described = new LinkedHashMap<>();
        described.put("name", name);
        described.put("actions", actions);
        return described;
    }
}
