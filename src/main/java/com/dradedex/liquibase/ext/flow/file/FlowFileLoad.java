/*
 * Pairs a flow file with its source path as one immutable value, so both can be passed as a single
 * command result.
 */
package com.dradedex.liquibase.ext.flow.file;

/**
 * A flow file together with the path it was loaded from.
 */
public class FlowFileLoad {
    public final String path;
    public final FlowFile flowFile;

    public FlowFileLoad(String path, FlowFile flowFile) {
        this.path = path;
        this.flowFile = flowFile;
    }
}
