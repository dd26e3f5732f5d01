/*
 * Rewrites the labels or contexts on the changeset header lines of a Liquibase formatted SQL
 * changelog so they agree with the values held by the parsed changelog's matching change sets.
 * handle splits the text into lines and keeps the headers that match a changeset pattern, are not
 * marked ignore:true and pass the dbms check. It passes each one to modifyFormattedSql along with
 * a shared buffer holding the whole text. That step reads the header's current value, finds the
 * change set by author and id, and replaces every identical header line in the buffer with the
 * rewritten one. modType, set at construction, picks labels or contexts for the whole run.
 */
package com.dradedex.liquibase.ext.changelog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.util.StreamUtil;
import liquibase.util.StringUtil;

public class FormattedSqlChangelogRewriter extends AbstractChangelogRewriter implements ChangelogRewriter  {
    /**
     * These prefixes start with a space, so a rewrite only replaces a key that follows a space;
     * for example, " labels:a" becomes " labels:b".
     */
    public static final String LABELS = " labels:";
    public static final String CONTEXT = " context:";
    public static final String CONTEXT_FILTER = " contextFilter:";

    /**
     * The greedy leading .* makes the capture come from the last labels: on the line, and \S* can
     * capture an empty string, as in "labels: x", which counts as a present but empty value.
     */
    protected static final String FORMATTED_SQL_LABELS_REGEX = ".*labels:(\\S*).*";
    protected static final Pattern FORMATTED_SQL_LABELS_PATTERN = Pattern.compile(FORMATTED_SQL_LABELS_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Captures either a double-quoted value, running to the last quote on the line and able to
     * contain spaces, or the run of non-space characters after context:.
     */
    protected static final String FORMATTED_SQL_CONTEXT_REGEX = ".*context:(\".*\"|\\S*).*";
    protected static final Pattern FORMATTED_SQL_CONTEXT_PATTERN = Pattern.compile(FORMATTED_SQL_CONTEXT_REGEX, Pattern.CASE_INSENSITIVE);

    protected static final String FORMATTED_SQL_CONTEXT_FILTER_REGEX = ".*contextFilter:(\".*\"|\\S*).*";
    protected static final Pattern FORMATTED_SQL_CONTEXT_FILTER_PATTERN = Pattern.compile(FORMATTED_SQL_CONTEXT_FILTER_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 is the author (quoted, or anything up to the first colon) and group 2 is the id
     * (quoted, or non-space text); for --changeset dev:12 labels:x the author is dev and the id is
     * 12.
     */
    protected static final String FORMATTED_SQL_CHANGE_SET_REGEX = "\\s*\\-\\-[\\s]*changeset\\s+(\"[^\"]+\"|[^:]+):\\s*(\"[^\"]+\"|\\S+).*";
    protected static final Pattern FORMATTED_SQL_CHANGE_SET_PATTERN = Pattern.compile(FORMATTED_SQL_CHANGE_SET_REGEX, Pattern.CASE_INSENSITIVE);
    
    /**
     * These looser forms only mark a line as a header; a header without author:id finds no change
     * set later and is left unchanged.
     */
    protected static final String FORMATTED_SQL_ALT_CHANGE_SET_ONE_DASH_REGEX = "\\-[\\s]*changeset\\s.*";
    protected static final Pattern FORMATTED_SQL_ALT_CHANGE_SET_ONE_DASH_PATTERN = Pattern.compile(FORMATTED_SQL_ALT_CHANGE_SET_ONE_DASH_REGEX, Pattern.CASE_INSENSITIVE);
    
    protected static final String FORMATTED_SQL_ALT_CHANGE_SET_NO_OTHER_INFO_REGEX = "\\s*\\-\\-[\\s]*changeset[\\s]*.*$";
    protected static final Pattern FORMATTED_SQL_ALT_CHANGE_SET_NO_OTHER_INFO_PATTERN = Pattern.compile(FORMATTED_SQL_ALT_CHANGE_SET_NO_OTHER_INFO_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Captures a list such as postgresql,!h2 from dbms:postgresql,!h2; the first captured
     * character may not be a comma.
     */
    private static final String FORMATTED_SQL_DBMS_REGEX = ".*dbms:([^,][\\w!,]+).*";

    private static final Pattern FORMATTED_SQL_DBMS_PATTERN = Pattern.compile(FORMATTED_SQL_DBMS_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Only the value true, in any case, marks a header as ignored; ignore:false or an empty
     * ignore: does not.
     */
    protected static final String FORMATTED_SQL_IGNORE_REGEX = ".*ignore:(\\w*).*";
    protected static final Pattern FORMATTED_SQL_IGNORE_PATTERN = Pattern.compile(FORMATTED_SQL_IGNORE_REGEX, Pattern.CASE_INSENSITIVE);

    protected static final String FORMATTED_SQL_ALT_IGNORE_REGEX = "\\-\\-[\\s]*ignore:(\\w+)";
    protected static final Pattern FORMATTED_SQL_ALT_IGNORE_PATTERN = Pattern.compile(FORMATTED_SQL_ALT_IGNORE_REGEX, Pattern.CASE_INSENSITIVE);

    public FormattedSqlChangelogRewriter(String changelogFile, DatabaseChangeLog changeLog, String path, MOD_TYPE modType) {
        super(changelogFile, changeLog, modType, path);
    }

    /**
     * Reads the whole file named by the changelogFile field through the current scope's resource
     * accessor, decoded with the configured output encoding, and accepts it if the marker text
     * appears in any case. The stream is closed in finally, and a failure to close is swallowed so
     * it cannot replace the result.
     */
    @Override
    public boolean supports(String changelogFile) {
        InputStream openedStream = null;
        try {
            openedStream = Scope.getCurrentScope().getResourceAccessor().getExisting(this.changelogFile).openInputStream();
            String encoding = GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue();
            String fileString = StreamUtil.readStreamAsString(openedStream, encoding);
            return fileString.toLowerCase().contains("liquibase formatted sql");
        }
        catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        } finally {
            if (openedStream != null) {
                try {
                    openedStream.close();
                }
                catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    @Override
    public String handle(String content) {
        // Text without the marker is refused.
        if (!content.toLowerCase().contains("liquibase formatted sql")) {
            throw new UnexpectedLiquibaseException("Changelog file '" + this.changelogFile + "' is not in the formatted SQL format");
        }

        // The lambda below cannot reassign a local, so the changing text is held in this
        // reference; each rewrite starts from the latest text, so edits made for earlier headers
        // are kept.
        AtomicReference<String> buffer = new AtomicReference<String>(content);
        // Lines are split from a CRLF-normalised copy, but the replacements are applied to the
        // buffer, which keeps the original line endings.
        Arrays.stream(content.replace("\r\n", "\n").split("\n")).forEach(line -> {
            // A header must pass all three checks in this order, so the ignore and dbms messages
            // are only sent for real headers, and the dbms message only for headers that are not
            // ignored.
            if (matchForChangeset(line)) {
                if (!isIgnored(line)) {
                    if(isDbmsMatch(line)) {
                        modifyFormattedSql(buffer, line);
                    }
                }
            }
        });
        return buffer.get();
    }

    /**
     * Tries the general ignore pattern first and the --ignore: form only if that finds nothing; an
     * ignored header is reported to the user as id::author::path.
     */
    private boolean isIgnored(String line) {
        boolean isIgnored = false;
        Matcher ignoreMatcher = FORMATTED_SQL_IGNORE_PATTERN.matcher(line);
        if (ignoreMatcher.find()) {
            isIgnored = ignoreMatcher.group(1).equalsIgnoreCase("true");
        }
        else {
            if ((ignoreMatcher = FORMATTED_SQL_ALT_IGNORE_PATTERN.matcher(line)).find()) {
                isIgnored = ignoreMatcher.group(1).equalsIgnoreCase("true");
            }
        }

        if (isIgnored) {
            String message = "Ignoring changeset '" + createChangeSetDisplayString(line) + "'";
            Scope.getCurrentScope().getUI().sendMessage(message);
        }
        return isIgnored;
    }

    /**
     * Builds id::author::path for messages with quotes stripped; a line that doesn't fit the
     * author:id pattern is shown as is. For example, --changeset "a b":"7" gives 7::a b:: followed
     * by the path.
     */
    private String createChangeSetDisplayString(String line) {
        Matcher changeSetMatcher;
        if (!(changeSetMatcher = FORMATTED_SQL_CHANGE_SET_PATTERN.matcher(line)).find()) return line;
        String id = changeSetMatcher.group(2);
        if (id != null) {
            id = id.replace("\"", "");
        }
        String author = changeSetMatcher.group(1);
        if (author != null) {
            author = author.replace("\"", "");
        }
        String path = determinePath(null);
        return String.format("%s::%s::%s", id, author, path);
    }

    private boolean isDbmsMatch(String line) {
        // see if the changeset is for a matching DBMS
        boolean result = true;
        Matcher dbmsMatcher = FORMATTED_SQL_DBMS_PATTERN.matcher(line);
        if (dbmsMatcher.find()) {
            String dbmsValue = dbmsMatcher.group(1);
            result = databaseChangelog.isDbmsMatch(dbmsValue);
        }

        if (!result) {
            String message = "Mismatched DBMS value for changeset '" + createChangeSetDisplayString(line) + "'";
            Scope.getCurrentScope().getUI().sendMessage(message);
        }

        return result;

    }

    /**
     * Any one of the three header forms is enough, and the full author:id form is tried first.
     */
    private boolean matchForChangeset(String line) {
        if (FORMATTED_SQL_CHANGE_SET_PATTERN.matcher(line).find()) {
            return true;
        }
        else if (FORMATTED_SQL_ALT_CHANGE_SET_ONE_DASH_PATTERN.matcher(line).find()) {
            return true;
        }
        else if (FORMATTED_SQL_ALT_CHANGE_SET_NO_OTHER_INFO_PATTERN.matcher(line).find()) {
            return true;
        }
        return false;
    }

    private void modifyFormattedSql(AtomicReference<String> buffer, String line) {
        // In LABELS mode only labels: is read; otherwise context: is preferred over
        // contextFilter:.
        var valueMatcher = (modType == MOD_TYPE.LABELS) ? FORMATTED_SQL_LABELS_PATTERN.matcher(line) : getContextsMatcher(line);

        String value = null;
        if (valueMatcher.find()) {
            // value stays null when the key is absent, which makes the key get appended later
            // rather than replaced.
            value = (valueMatcher.groupCount() > 0) ? valueMatcher.group(1) : null;
        }
        
        buffer.set(modifyValueInFormattedSQL(buffer.get(), line, value));
    }

    private Matcher getContextsMatcher(String line) {
        Matcher matcher;
        if ((matcher = FORMATTED_SQL_CONTEXT_PATTERN.matcher(line)).find()) {
            // The successful find has already consumed the whole line, so without reset the
            // caller's own find would search past it, fail, and leave the value null.
            matcher.reset();
        } else {
            matcher = FORMATTED_SQL_CONTEXT_FILTER_PATTERN.matcher(line);
        }
        return matcher;
    }

    /**
     * Decisions are taken in order. No change set or an empty file value leaves the text
     * unchanged, an absent key is appended, and a present key whose trimmed value equals the file
     * value is kept; otherwise the old key and value are replaced. For example, in CONTEXTS mode
     * the header --changeset dev:1 context:qa with file value test becomes --changeset dev:1
     * context:"test".
     */
    private String modifyValueInFormattedSQL(final String formattedSql, final String line, final String valueInFormattedSql) {
        String modLine = line;

        ChangeSet changeSet = matchChangeSet(FORMATTED_SQL_CHANGE_SET_PATTERN.matcher(line));

        if (changeSet == null) {
            // Headers without author:id, or whose change set is not found, are only logged at info
            // level.
            Scope.getCurrentScope().getLog(FormattedSqlChangelogRewriter.class).info("Unable to match changeset '" + line +"'");
            return formattedSql;
        }
        String fileValue;
        if (modType == MOD_TYPE.LABELS) {
            fileValue = changeSet.getLabels().toString();
        } else {
            fileValue = createContextStringForFile(changeSet);
        }
        if (StringUtil.isEmpty(fileValue)) {
            return formattedSql;
        }

        if (valueInFormattedSql == null) {
            modLine = addNewLabelsOrContexts(modLine, fileValue);
        } else {
            if (valueInFormattedSql.trim().equals(fileValue)) {
                return formattedSql;
            } else {
                if (modType == MOD_TYPE.LABELS) {
                    modLine = modLine.replace(LABELS+valueInFormattedSql, LABELS+fileValue);
                } else {
                    // When the header uses contextFilter:, that key keeps its name and the new
                    // value is put in quotes.
                    if (modLine.contains(CONTEXT_FILTER)) {
                        modLine = modLine.replace(CONTEXT_FILTER+valueInFormattedSql, CONTEXT_FILTER+"\""+fileValue+"\"");
                    } else {
                        modLine = modLine.replace(CONTEXT+valueInFormattedSql, CONTEXT+"\""+fileValue+"\"");
                    }
                }
            }
        }

        // Every line that is exactly this text is replaced, not only the first; a longer header
        // that merely contains it, such as dev:10 for dev:1, is left alone.
        return formattedSql.replaceAll("(?m)^" + Pattern.quote(line) + "$", Matcher.quoteReplacement(modLine));
    }

    /**
     * The author (group 1) and id (group 2) from the full header pattern have quotes removed and
     * are looked up in the parsed changelog under the path from determinePath; null is returned
     * when the line has no author:id.
     */
    private ChangeSet matchChangeSet(Matcher matcher) {
        if (!matcher.find()) {
            return null;
        }
        String id = matcher.group(2);
        if (id != null) {
            id = id.replace("\"", "");
        }
        String author = matcher.group(1);
        if (author != null) {
            author = author.replace("\"", "");
        }
        String path = determinePath(null);
        return databaseChangelog.getChangeSet(path, author, id);
    }

   /**
    * Appends the key after the existing header with a trailing space, quoting contexts but not
    * labels; for example, --changeset dev:1 with labels b becomes --changeset dev:1 labels:b
    * followed by a space.
    */
   private String addNewLabelsOrContexts(String line, String value) {
        String newLine = "";
        if (modType == MOD_TYPE.LABELS) {
            newLine = String.format("%s%s%s ", line, LABELS, value);
        }
        else {
            newLine = String.format("%s%s\"%s\" ", line, CONTEXT, value);
        }
        return newLine;
    }
}
