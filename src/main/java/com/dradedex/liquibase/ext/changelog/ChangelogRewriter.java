/*
 * Declares the contract for changelog rewriters: handle takes one changelog's text and returns it
 * rewritten, and supports tells a caller whether a rewriter fits a file, true for every file
 * unless overridden.
 */
package com.dradedex.liquibase.ext.changelog;

/**
 * Rewrites the labels or contexts of the changesets in one changelog's text so that they equal
 * the values held by a parsed DatabaseChangeLog.
 */
public interface ChangelogRewriter {

    /**
     * The changeset attribute a rewriter brings in line with the parsed changelog.
     */
    enum MOD_TYPE {LABELS, CONTEXTS}

    /**
     * Returns the rewritten changelog text. Included files are rewritten on disk; writing the
     * returned text is the caller's part.
     */
    String handle(String content);

    /**
     * Rewriters are chosen by file extension, so only formatted SQL, which shares the .sql
     * extension with plain SQL, needs a further check.
     */
    default boolean supports(String changelogFile) {
        return true;
    }
}
