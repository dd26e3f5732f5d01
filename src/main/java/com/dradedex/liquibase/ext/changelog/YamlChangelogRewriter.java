/*
 * Rewrites the labels or context values of changesets in a YAML changelog, line by line, to the
 * values of the changeset looked up by id and author, then hands the original content to the
 * inherited handleIncludes. handle runs a small state machine. A line containing changeSet: opens
 * a changeset, and the id and author lines that follow are remembered. A labels, context or
 * contextFilter line is then rewritten in place once the changeset is found. If the changes: line
 * is reached before a value has been written, a new labels or context line is emitted just before
 * it.
 */
package com.dradedex.liquibase.ext.changelog;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.util.StringUtil;

public class YamlChangelogRewriter extends AbstractChangelogRewriter implements ChangelogRewriter {

    public static final String CHANGES = "changes:";
    public static final String LABELS = "labels";
    public static final String CONTEXT = "context";
    public static final String CONTEXT_FILTER = "contextFilter";
    public static final String CHANGE_SET = "changeSet:";
    public static final String INCLUDE = "include:";
    public static final String INCLUDE_ALL = "includeAll:";
    public static final String FILE = "file: ";
    public static final String PATH = "path: ";
    public static final String LABELS_REPLACEMENT_STRING = "labels: ";
    public static final String CONTEXT_REPLACEMENT_STRING = "context: ";

    public YamlChangelogRewriter(String path, DatabaseChangeLog changeLog, ChangelogRewriter.MOD_TYPE modType) {
        super(path, changeLog, modType, null);
    }

    @Override
    public String handle(String content) {
        StringBuilder yamlBuilder = new StringBuilder();
        // Folding CRLF to LF before splitting keeps carriage returns out of the lines. The output
        // is re-joined with System.lineSeparator, and String.split drops trailing empty lines.
        String[] yamlLines = content.replace("\r\n", "\n").split("\n");

        // Per-changeset state. inChangeSet is set by a changeSet: line and cleared at changes:,
        // when the changeset is not found, or when it is ignored. The Added flags record whether
        // the value has been written, and the Line fields keep the original labels or context line
        // for reuse at changes:.
        boolean inChangeSet = false;
        String id = null;
        String author = null;
        boolean labelsAdded = false;
        boolean contextAdded = false;
        String contextLine = null;
        String labelsLine = null;

        for (String yamlLine : yamlLines) {
            if (yamlLine.isEmpty()) {
                yamlBuilder.append(yamlLine).append(System.lineSeparator());
                continue;
            }

            // changes: ends the attribute part of a changeset. Any new line is appended before the
            // changes: line, which is itself appended at the end of the loop body.
            if (yamlLine.contains(CHANGES) && inChangeSet) {
                if (modType == ChangelogRewriter.MOD_TYPE.LABELS && !labelsAdded) {
                    handleAddLabelsToYaml(yamlBuilder, id, author, yamlLine, labelsLine);
                } else if (modType == ChangelogRewriter.MOD_TYPE.CONTEXTS && !contextAdded) {
                    handleAddContextsToYaml(yamlBuilder, id, author, yamlLine, contextLine);
                }

                inChangeSet = false;
                labelsAdded = false;
                contextAdded = false;
            } else if (inChangeSet) {
                // Splitting on every colon makes tokens[1] only the text between the first and
                // second colon, including its leading space and any quotes; it serves as the raw
                // value that is replaced.
                String[] tokens = yamlLine.split(":");
                KeyValuePair keyValuePair = parseKeyValuePair(tokens);
                if (keyValuePair.key.equals("id")) {
                    id = keyValuePair.value;
                } else if (keyValuePair.key.equals("author")) {
                    author = keyValuePair.value;
                } else if (modType == ChangelogRewriter.MOD_TYPE.LABELS && keyValuePair.key.equals(LABELS)) {
                    // id and author must appear above labels in the changeset for this lookup to
                    // succeed. A failed lookup leaves changeset mode, so neither this line nor the
                    // later changes: line is changed.
                    ChangeSet changeSet = getChangeSet(author, id);
                    if (changeSet == null) {
                        inChangeSet = false;
                        labelsAdded = false;
                        contextAdded = false;
                    } else {
                        labelsLine = yamlLine;
                        // An ignored changeset is reported and left as written. id and author are
                        // cleared so they cannot carry over into the next changeset.
                        if (changeSet.isIgnore()) {
                            String commentedOutChangeSetMsg = "Ignoring changeset '" + changeSet + "'";
                            Scope.getCurrentScope().getUI().sendMessage(commentedOutChangeSetMsg);
                            inChangeSet = false;
                            labelsAdded = false;
                            id = null;
                            author = null;
                        } else {
                            // A key without a value is dropped here and written again before "changes:"
                            if (tokens.length <= 1) {
                                continue;
                            }
                            yamlLine = rewriteLabelsYaml(yamlLine, tokens[1], keyValuePair.value, changeSet);
                            labelsAdded = true;
                        }
                    }
                } else if (modType == ChangelogRewriter.MOD_TYPE.CONTEXTS && (keyValuePair.key.equals(CONTEXT) || keyValuePair.key.equals(CONTEXT_FILTER))) {
                    // Same flow as for labels, triggered by either a context or a contextFilter
                    // key.
                    ChangeSet changeSet = getChangeSet(author, id);
                    if (changeSet == null) {
                        inChangeSet = false;
                        labelsAdded = false;
                        contextAdded = false;
                    } else {
                        contextLine = yamlLine;
                        if (changeSet.isIgnore()) {
                            String commentedOutChangeSetMsg = "Ignoring changeset '" + changeSet + "'";
                            Scope.getCurrentScope().getUI().sendMessage(commentedOutChangeSetMsg);
                            inChangeSet = false;
                            contextAdded = false;
                            id = null;
                            author = null;
                        } else {
                            // A key without a value is dropped here and written again before "changes:"
                            if (tokens.length <= 1) {
                                continue;
                            }
                            yamlLine = rewriteContextsYaml(yamlLine, tokens[1], keyValuePair.value, changeSet);
                            contextAdded = true;
                        }
                    }

                }
            } else if (yamlLine.contains(CHANGE_SET)) {
                // The Line fields are reset at each new changeset so a value line from an earlier
                // one is never reused. id and author are overwritten only when the new changeset
                // lists them.
                inChangeSet = true;
                labelsLine = null;
                contextLine = null;
            }
            yamlBuilder.append(yamlLine).append(System.lineSeparator());
        }

        // Includes are scanned in the original content, not in the rewritten text.
        handleIncludes(content);
        return yamlBuilder.toString();
    }

    /**
     * labelsLine is non-null here only when the labels key had no value, because a valued line
     * sets labelsAdded. The stored line, for example "    labels:", contains no changes: to
     * replace, so " "a,b"" is simply appended to it. Without a stored line, the changes: line
     * supplies the indentation and changes: is swapped for labels:.
     */
    private void handleAddLabelsToYaml(StringBuilder yamlBuilder, String id, String author, String yamlLine, String labelsLine) {
        if (labelsLine == null) {
            addNewLabelsLineToYaml(yamlBuilder, id, author, yamlLine);
        } else {
            addNewLabelsLineToYaml(yamlBuilder, id, author, labelsLine);
        }
    }

    private void handleAddContextsToYaml(StringBuilder yamlBuilder, String id, String author, String yamlLine, String contextLine) {
        if (contextLine == null) {
            addNewContextsLineToYaml(yamlBuilder, id, author, yamlLine);
        } else {
            addNewContextsLineToYaml(yamlBuilder, id, author, contextLine);
        }
    }

    /**
     * Writes nothing when the changeset is not found, is ignored, or has empty labels, so a
     * changeset without labels gains no line.
     */
    private void addNewLabelsLineToYaml(StringBuilder yamlBuilder, String id, String author, String yamlLine) {
        ChangeSet changeSet = getChangeSet(author, id);
        if (changeSet != null && !changeSet.isIgnore() && StringUtil.isNotEmpty(changeSet.getLabels().toString())) {
            String newLabelsLine = yamlLine.replace(CHANGES, LABELS_REPLACEMENT_STRING) + " \"" + changeSet.getLabels() + "\"";
            yamlBuilder.append(newLabelsLine).append(System.lineSeparator());
        }
    }

    private void addNewContextsLineToYaml(StringBuilder yamlBuilder, String id, String author, String yamlLine) {
        ChangeSet changeSet = getChangeSet(author, id);
        String newContextStr;
        if (changeSet != null && !changeSet.isIgnore() && StringUtil.isNotEmpty(newContextStr = createContextStringForFile(changeSet))) {
            String newContextLine = yamlLine.replace(CHANGES, CONTEXT_REPLACEMENT_STRING) + " \"" + newContextStr + "\"";
            yamlBuilder.append(newContextLine).append(System.lineSeparator());
        }
    }

    /**
     * Rewrites only when the parsed changeset has a context filter, taking the new text from
     * createContextStringForFile.
     */
    private String rewriteContextsYaml(String yamlLine, String rawValue, String value, ChangeSet changeSet) {
        String newContextStr;
        if (changeSet != null && changeSet.getContextFilter() != null) {
            newContextStr = createContextStringForFile(changeSet);
            yamlLine = replaceIfModified(yamlLine, rawValue, value, newContextStr);
        }
        return yamlLine;
    }

    /**
     * Rewrites only when the parsed changeset has labels, using their string form.
     */
    private String rewriteLabelsYaml(String yamlLine, String rawValue, String value, ChangeSet changeSet) {
        String newLabelsStr;
        if (changeSet != null && changeSet.getLabels() != null) {
            newLabelsStr = changeSet.getLabels().toString();
            yamlLine = replaceIfModified(yamlLine, rawValue, value, newLabelsStr);
        }
        return yamlLine;
    }

    /**
     * Leaves the line alone when the new value is empty or equals the parsed value. Otherwise the
     * colon plus the raw value is replaced by ': "new"', so "      labels: a" becomes "
     * labels: "a,b"". Both branches produce a quoted value, whether or not the raw value was
     * quoted.
     */
    private String replaceIfModified(String yamlLine, String rawValue, String value, String newValue) {
        if (StringUtil.isNotEmpty(newValue) && !value.equals(newValue)) {
            if (rawValue.startsWith("\"") && rawValue.endsWith("\"")) {
                yamlLine = yamlLine.replace(":" + rawValue, ": \"" + newValue + "\"");
            } else {
                yamlLine = yamlLine.replace(":" + rawValue, ": \"" + newValue + "\"");
            }
        }
        return yamlLine;
    }
}
