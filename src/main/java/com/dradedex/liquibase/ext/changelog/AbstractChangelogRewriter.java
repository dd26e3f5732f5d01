/*
 * Rewrites the label or context attributes of changesets in a changelog's text and follows its
 * includes, so that included YAML, JSON, XML and formatted SQL files are rewritten as well.
 * Subclasses parse their own format and call getChangeSet to fetch the parsed values. getChangeSet
 * looks a changeset up by the path from determinePath plus its author and id, and
 * parseKeyValuePair splits YAML and JSON key lines. handleIncludes scans text for include and
 * includeAll entries and hands each file to handleIncludedFile. That method builds a rewriter for
 * the file's kind, sets its includedPath and writes the file back when its text changed. All
 * rewriters of one run share the same DatabaseChangeLog and MOD_TYPE.
 */
package com.dradedex.liquibase.ext.changelog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.ContextExpression;
import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.IncludeAllFilter;
import liquibase.exception.SetupException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathResource;
import liquibase.resource.Resource;
import liquibase.util.StreamUtil;

/**
 * Shared parts of the changelog rewriters: changeset lookup, parsing of YAML and JSON key lines,
 * and the rewriting of included files.
 */
public abstract class AbstractChangelogRewriter implements ChangelogRewriter {

    /**
     * The path of the file being rewritten; a relative include is resolved beside it unless
     * includedPath is set.
     */
    protected String changelogFile;
    /**
     * The parsed changelog whose changesets hold the values the text is brought in line with;
     * included files are looked up in this same object.
     */
    protected DatabaseChangeLog databaseChangelog;
    /**
     * Which changeset attribute is rewritten; it is handed unchanged to the rewriters of included
     * files.
     */
    protected MOD_TYPE modType;
    /**
     * The path of this file when it was reached through an include, else null.
     */
    protected String includedPath;

    protected AbstractChangelogRewriter(String changelogFile, DatabaseChangeLog changeLog, MOD_TYPE modType, String includedPath) {
        this.changelogFile = changelogFile;
        this.databaseChangelog = changeLog;
        this.modType = modType;
        this.includedPath = includedPath;
    }

    /**
     * One key line of YAML or JSON. The value is null when the line has none.
     */
    protected static class KeyValuePair {
        protected String key;
        protected String value;
    }

    /**
     * The path the changesets of this file are held under. The content is not read here.
     */
    protected String determinePath(String content) {
        // An included file's changesets are thus looked up under its own path, not under the root
        // changelog's.
        return includedPath != null ? includedPath : getPath(databaseChangelog);
    }

    /**
     * The logical path when one is set, else the physical one, as the changesets hold it.
     */
    protected String getPath(DatabaseChangeLog changeLog) {
        return changeLog.getFilePath();
    }

    /**
     * Returns capture group 1 of the first match, or null for null text or no match; the pattern
     * must have at least one group, else group(1) throws.
     */
    protected String getFirstGroupValue(String text, Pattern pattern) {
        if (text == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Null content is enough because determinePath does not read it.
     */
    protected ChangeSet getChangeSet(String author, String id) {
        return databaseChangelog.getChangeSet(determinePath(null), author, id);
    }

    /**
     * The tokens are a line split on ":". The key loses its indentation, list dash and quotes;
     * the value is trimmed and loses a trailing comma and its enclosing quotes.
     */
    protected KeyValuePair parseKeyValuePair(String[] tokens) {
        // String.split drops trailing empty strings, so "- include:" yields one token and a null
        // value, and a line of only ":" yields no token and an empty key. Example: '  - file:
        // "db/a.yaml",' gives the key file and the value db/a.yaml.
        KeyValuePair keyValuePair = new KeyValuePair();
        keyValuePair.key = tokens.length == 0 ? "" : tokens[0].trim().replaceFirst("^-\\s*", "").replaceAll("[\"']", "");
        if (tokens.length > 1) {
            // Only the text between the first and second colon becomes the value, because the line
            // was split on every colon.
            keyValuePair.value = tokens[1].trim().replaceFirst(",$", "").replaceAll("^[\"']|[\"']$", "");
        }
        return keyValuePair;
    }

    /**
     * The context filter as written in the changelog, or empty when there is none.
     */
    protected String createContextStringForFile(ChangeSet changeSet) {
        // A null changeset also gives an empty string.
        ContextExpression contextFilter = changeSet == null ? null : changeSet.getContextFilter();
        return contextFilter == null || contextFilter.isEmpty() ? "" : contextFilter.toString();
    }

    /**
     * Follows the include file and includeAll path entries of YAML or JSON text. Each key line
     * without a value, such as "- include:" or ""include": {", opens an entry.
     */
    protected void handleIncludes(String content) {
        String entry = null;
        // entry holds the last key that opened a block. Every line without a value, including
        // blank lines and closing braces, replaces it, so a file or path key counts only inside
        // the entry opened just before it.
        for (String line : content.split("\\R")) {
            KeyValuePair keyValuePair = parseKeyValuePair(line.split(":"));
            if (keyValuePair.value == null || keyValuePair.value.equals("{")) {
                entry = keyValuePair.key + ":";
            } else if (YamlChangelogRewriter.INCLUDE.equals(entry) && YamlChangelogRewriter.FILE.equals(keyValuePair.key + ": ")) {
                // The key gets ": " and the entry ":" appended before they are compared with the
                // YamlChangelogRewriter constants. Because parseKeyValuePair already stripped
                // quotes and dashes, YAML and JSON lines compare alike.
                handleIncludedFile(keyValuePair.value);
            } else if (YamlChangelogRewriter.INCLUDE_ALL.equals(entry) && YamlChangelogRewriter.PATH.equals(keyValuePair.key + ": ")) {
                try {
                    // With errorIfMissing false, an includeAll path that finds nothing is only
                    // logged; the found resources are ordered by natural String order from
                    // getResourceComparator(null).
                    handleFoundResources(keyValuePair.value, false, databaseChangelog.findResources(keyValuePair.value, false, null, false,
                            getResourceComparator(null), Scope.getCurrentScope().getResourceAccessor(), 1, Integer.MAX_VALUE));
                } catch (SetupException e) {
                    throw new UnexpectedLiquibaseException(e);
                }
            }
        }
    }

    /**
     * The file is looked up as given, else beside the file that includes it, first through the
     * scope's resource accessor and then as a plain path. It is rewritten by the rewriter for its
     * kind and written back only when its text changed.
     */
    protected void handleIncludedFile(String fileName) {
        // Backslashes become slashes so the parent directory ends at the last "/". Example: parent
        // "db/changelog/main.yaml" and fileName "a.yaml" give the candidates "a.yaml" and
        // "db/changelog/a.yaml". A parent with no slash gives lastIndexOf -1, an empty prefix and
        // fileName twice.
        String parent = (includedPath != null ? includedPath : changelogFile).replace('\\', '/');
        try {
            Resource resource = null;
            for (String path : new String[] {fileName, parent.substring(0, parent.lastIndexOf('/') + 1) + fileName}) {
                Resource found = Scope.getCurrentScope().getResourceAccessor().get(path);
                if (!found.exists()) {
                    // When the resource accessor has no such resource, the same path is tried on
                    // the file system.
                    found = new PathResource(path, Paths.get(path));
                }
                if (found.exists()) {
                    resource = found;
                    break;
                }
            }
            // A missing include only logs a warning, so the rest of the changelog is still
            // rewritten.
            if (resource == null) {
                Scope.getCurrentScope().getLog(getClass()).warning("Included file '" + fileName + "' not found");
                return;
            }

            String path = resource.getPath();
            String content;
            try (InputStream inputStream = resource.openInputStream()) {
                content = StreamUtil.readStreamAsString(inputStream);
            }
            String lowerCasePath = path.toLowerCase();
            AbstractChangelogRewriter rewriter;
            if (lowerCasePath.endsWith(".xml")) {
                rewriter = new XMLChangelogRewriter(path, databaseChangelog, path, modType);
            } else if (lowerCasePath.endsWith(".yaml") || lowerCasePath.endsWith(".yml")) {
                rewriter = new YamlChangelogRewriter(path, databaseChangelog, modType);
            } else if (lowerCasePath.endsWith(".json")) {
                rewriter = new JsonChangelogRewriter(path, databaseChangelog, modType);
            } else if (lowerCasePath.endsWith(".sql") && content.toLowerCase().contains("liquibase formatted sql")) {
                rewriter = new FormattedSqlChangelogRewriter(path, databaseChangelog, path, modType);
            } else {
                // Reached for other extensions and for .sql files without the formatted SQL
                // marker; such files are left untouched.
                return;
            }
            // Set after construction so the nested rewriter looks up changesets and resolves its
            // own includes under this file's path.
            rewriter.includedPath = path;

            String newContent = rewriter.handle(content);
            // Unchanged files are never opened for writing.
            if (!newContent.equals(content)) {
                try (OutputStream outputStream = resource.openOutputStream(new OpenOptions())) {
                    // The bytes use Liquibase's configured file encoding.
                    outputStream.write(newContent.getBytes(GlobalConfiguration.FILE_ENCODING.getCurrentValue()));
                }
            }
        } catch (IOException e) {
            // An I/O failure while reading or writing any included file stops the whole rewrite as
            // an unchecked exception.
            throw new UnexpectedLiquibaseException(e);
        }
    }

    protected void handleFoundResources(String path, boolean errorIfMissing, SortedSet<Resource> resources) {
        // An empty set still falls through to the loop, which then does nothing.
        if (resources.isEmpty()) {
            String message = "No files found for includeAll path '" + path + "'";
            if (errorIfMissing) {
                throw new UnexpectedLiquibaseException(message);
            }
            Scope.getCurrentScope().getLog(getClass()).info(message);
        }
        for (Resource resource : resources) {
            // Each found resource goes through the same lookup and rewrite as a single include.
            handleIncludedFile(resource.getPath());
        }
    }

    /**
     * Null when no class is named.
     */
    protected IncludeAllFilter getIncludeAllFilter(String className) {
        try {
            // The class needs a public no-argument constructor; any reflective failure is rethrown
            // unchecked.
            return className == null ? null : (IncludeAllFilter) Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new UnexpectedLiquibaseException(e);
        }
    }

    /**
     * Natural String order when no class is named.
     */
    @SuppressWarnings("unchecked")
    protected Comparator<String> getResourceComparator(String className) {
        try {
            // The named class needs a public no-argument constructor; any reflective failure is
            // rethrown unchecked.
            return className == null ? Comparator.naturalOrder() : (Comparator<String>) Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new UnexpectedLiquibaseException(e);
        }
    }
}
