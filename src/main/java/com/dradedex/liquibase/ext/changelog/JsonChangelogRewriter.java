/*
 * Rewrites the labels or contexts of change sets in a JSON changelog by scanning it line by line
 * rather than parsing the JSON, so it relies on each key sitting on its own line. A line
 * containing "changeSet": opens a change set, and its id and author lines are remembered. When a
 * labels line (LABELS mode) or a context line (CONTEXTS mode) follows, the change set is looked up
 * and the value is replaced if it differs. If a line containing changes is reached while the
 * change set is still open and no such line was rewritten, a new key line is inserted just before
 * it.
 */
package com.dradedex.liquibase.ext.changelog;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.util.StringUtil;

public class JsonChangelogRewriter extends AbstractChangelogRewriter implements ChangelogRewriter {

    public static final String CONTEXT = "context";
    public static final String CONTEXT_FILTER = "contextFilter";
    public static final String LABELS = "labels";
    public static final String AUTHOR = "author";
    public static final String ID = "id";
    public static final String CHANGES = "changes";
    /**
     * Matched with its quotes and colon, so a line such as "changeSet": { opens a change set.
     */
    public static final String CHANGE_SET = "\"changeSet\":";
    /**
     * Key prefixes for inserted lines, each ending in a space, for example "labels": followed by a
     * space.
     */
    public static final String LABELS_REPLACEMENT = "\"" + LABELS + "\": ";
    public static final String CONTEXT_REPLACEMENT = "\"" + CONTEXT + "\": ";

    public JsonChangelogRewriter(final String changelogFile, final DatabaseChangeLog databaseChangeLog, MOD_TYPE modType) {
        super(changelogFile, databaseChangeLog, modType, null);
    }


    @Override
    public String handle(String content) {

        StringBuilder output = new StringBuilder();
        final String[] lines = content.replace("\r\n", "\n").split("\n");
        String id = null, author = null;
        // inChangeSet stays true from a changeSet line until its changes line, or until the change
        // set turns out to be ignored, mismatched or unknown. labelsAdded and contextsAdded record
        // whether an existing key line was rewritten, which stops a second key from being
        // inserted.
        boolean inChangeSet = false, labelsAdded = false, contextsAdded = false;
        String prevLine = null;
        for (String line : lines) {
            // Blank lines are copied without updating prevLine, so an inserted line still takes
            // its indentation from the last non-empty line.
            if (line.isEmpty()) {
                output.append(line);
                output.append(System.lineSeparator());
                continue;
            } else if (line.contains(CHANGES) && inChangeSet) {
                // The new key is appended before this changes line itself is written, so it lands
                // between the last change set attribute and changes.
                handleAddToJson(output, id, author, labelsAdded, contextsAdded, prevLine);
                inChangeSet = false;
                labelsAdded = false;
                contextsAdded = false;
            } else if (inChangeSet) {
                // Splitting on every colon makes elements[1] the text between the first and second
                // colon, which is later used as the text to replace.
                String[] elements = line.split(":");
                final KeyValuePair keyValuePair = parseKeyValuePair(elements);
                if (keyValuePair.key.equals(ID)) {
                    id = keyValuePair.value;
                } else if (keyValuePair.key.equals(AUTHOR)) {
                    author = keyValuePair.value;
                } else if (modType == MOD_TYPE.LABELS && keyValuePair.key.equals(LABELS)) {
                    // The lookup uses the id and author recorded so far, so they need to appear
                    // above the labels line; both are cleared afterwards so they don't carry into
                    // the next change set.
                    ChangeSet changeSet = getChangeSet(author, id);
                    if (changeSet != null) {
                        if (changeSet.isIgnore()) {
                            String logLine = "Ignoring changeset '" + changeSet + "'";
                            Scope.getCurrentScope().getUI().sendMessage(logLine);
                            // Leaving the change set state means its changes line triggers no
                            // insertion.
                            inChangeSet = false;
                            labelsAdded = false;
                        } else if (! databaseChangelog.isDbmsMatch(changeSet.getDbmsSet())) {
                            String logLine = "Mismatched DBMS for changeset '" + changeSet + "'";
                            Scope.getCurrentScope().getUI().sendMessage(logLine);
                            inChangeSet = false;
                            labelsAdded = false;
                        } else {
                            if (elements.length > 1) {
                                line = rewriteLabelsJSON(line, elements[1], keyValuePair.value, changeSet);
                                labelsAdded = true;
                            }
                        }
                    } else {
                        inChangeSet = false;
                        labelsAdded = false;
                    }
                    id = null;
                    author = null;
                } else if (modType == MOD_TYPE.CONTEXTS && (keyValuePair.key.startsWith(CONTEXT) || keyValuePair.key.startsWith(CONTEXT_FILTER))) {
                    ChangeSet changeSet = getChangeSet(author, id);
                    if (changeSet != null) {
                        if (changeSet.isIgnore()) {
                            String logLine = "Ignoring changeset '" + changeSet + "'";
                            Scope.getCurrentScope().getUI().sendMessage(logLine);
                            inChangeSet = false;
                            contextsAdded = false;
                        } else if (! databaseChangelog.isDbmsMatch(changeSet.getDbmsSet())) {
                            String logLine = "Mismatched DBMS for changeset '" + changeSet + "'";
                            Scope.getCurrentScope().getUI().sendMessage(logLine);
                            inChangeSet = false;
                            contextsAdded = false;
                        } else {
                            if (elements.length > 1) {
                                line = rewriteContextsJSON(line, elements[1], keyValuePair.value, changeSet);
                                contextsAdded = true;
                            }
                        }
                    } else {
                        inChangeSet = false;
                        contextsAdded = false;
                    }
                    id = null;
                    author = null;
                }
            } else if (line.contains(CHANGE_SET)) {
                // The changeSet line itself is copied unchanged, and attributes are read from the
                // next line on.
                inChangeSet = true;
            }

            output.append(line);
            output.append(System.lineSeparator());
            prevLine = line;
        }
        handleIncludes(output.toString());
        return output.toString();
    }

    /**
     * Inserts only the key for the current mode, and only when no existing key line was rewritten
     * in this change set.
     */
    private void handleAddToJson(final StringBuilder output, final String id, final String author, final boolean labelsAdded, final boolean contextsAdded, final String prevLine) {
        if (modType == MOD_TYPE.LABELS && ! labelsAdded) {
            addNewLabelsLineToJson(output, id, author, prevLine);
        } else if (modType == MOD_TYPE.CONTEXTS && ! contextsAdded) {
            addNewContextsLineToJson(output, id, author, prevLine);
        }
    }

    /**
     * Copies the indentation of prevLine by replacing its quoted key; for example, prevLine
     * "author": "dev", with labels b yields     "labels": "b",. Nothing is added for a missing or
     * ignored change set or for null labels.
     */
    private void addNewLabelsLineToJson(final StringBuilder output, final String id, final String author, final String prevLine) {
        ChangeSet changeSet = getChangeSet(author, id);
        if (changeSet == null || changeSet.isIgnore() || changeSet.getLabels() == null) { return; }
        String[] prevLineKey = prevLine.split(":");
        final String newLabelsLine =   prevLineKey[0].replaceFirst("\"(.*)\"", LABELS_REPLACEMENT)
                + "\"" + changeSet.getLabels() + "\",";
        output.append(newLabelsLine);
        output.append(System.lineSeparator());
    }

    /**
     * Works like the labels insertion but uses the string from createContextStringForFile; an
     * empty string adds nothing.
     */
    private void addNewContextsLineToJson(StringBuilder output, String id, String author, String prevLine) {
        ChangeSet changeSet = getChangeSet(author, id);
        String context = createContextStringForFile(changeSet);
        if (changeSet == null || changeSet.isIgnore() || StringUtil.isEmpty(context)) { return; }
        String[] prevLineKey = prevLine.split(":");
        final String newContextsLine =  prevLineKey[0].replaceFirst("\"(.*)\"", CONTEXT_REPLACEMENT)
                + "\"" + context + "\",";
        output.append(newContextsLine);
        output.append(System.lineSeparator());
    }

    /**
     * Replaces the text after the first colon with the expected context in quotes plus a comma,
     * but only when it is non-empty and differs from the current value; for example, "context":
     * "qa", with expected test becomes "context": "test",.
     */
    private String rewriteContextsJSON(String line, String elementJson, String currentContextValue, ChangeSet changeSet) {
        String expectedContextString = createContextStringForFile(changeSet);
        if (changeSet != null && StringUtil.isNotEmpty(expectedContextString) && ! currentContextValue.equals(expectedContextString)) {
            line = line.replace(":" + elementJson, ": \"" + expectedContextString + "\",");
        }
        return line;
    }

    /**
     * Does the same replacement for labels, skipped when the change set has no labels, an empty
     * label string, or one equal to the current value.
     */
    private String rewriteLabelsJSON(String line, String elementJson, String currentLabelValue, ChangeSet changeSet) {
        if (changeSet != null && changeSet.getLabels() != null && StringUtil.isNotEmpty(changeSet.getLabels().toString()) && ! currentLabelValue.equals(changeSet.getLabels().toString())) {
            line = line.replace(":" + elementJson, ": \"" + changeSet.getLabels().toString() + "\",");
        }
        return line;
    }

}
