/*
 * Rewrites the labels or context attribute of each changeSet opening tag in an XML changelog,
 * using regular expressions, so that the text carries the values of the changeset parsed into the
 * DatabaseChangeLog. handle first records the span of every XML comment in an instance map that
 * isComment reads. It then walks each changeSet tag and skips those inside a comment, marked
 * ignore="true", or rejected by the dbms check. For each remaining tag it looks up the parsed
 * changeset by id, author and path and splices a rewritten tag into a growing copy of the content.
 * Include and includeAll tags in the original content are filtered through the same checks and
 * handed to the inherited handleIncludedFile and handleFoundResources. The modType given at
 * construction decides whether labels or contexts are rewritten for the whole pass.
 */
package com.dradedex.liquibase.ext.changelog;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.IncludeAllFilter;
import liquibase.exception.SetupException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.util.StringUtil;

public class XMLChangelogRewriter extends AbstractChangelogRewriter implements ChangelogRewriter {

    /**
     * Captures a changeSet opening tag plus the rest of its line. The space after changeSet stops
     * it matching longer element names, and [^>]*+ allows no > inside the tag, so the first > in
     * the match is the tag's end. With MULTILINE, the lazy .*?$ stops at the first line end.
     */
    private static final String XML_CHANGE_SET_REGEX = "(<changeSet [^>]*+>.*?$)";
    private static final Pattern XML_CHANGE_SET_PATTERN = Pattern.compile(XML_CHANGE_SET_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    /**
     * Finds the first ignore attribute in the captured text. isIgnored feeds the group to
     * Boolean.parseBoolean, so only a case-insensitive true ignores the changeset.
     */
    private static final String XML_CHANGE_SET_IGNORE_REGEX = ".*?<changeSet.*?ignore=\"(.*?)\"[^>]*+>";
    private static final Pattern XML_CHANGE_SET_IGNORE_PATTERN = Pattern.compile(XML_CHANGE_SET_IGNORE_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    /**
     * Captures the first dbms attribute value, which isDbmsMatch passes as is to
     * DatabaseChangeLog.isDbmsMatch.
     */
    private static final String XML_CHANGE_SET_DBMS_REGEX = ".*?<changeSet.*?dbms=\"(.*?)\"[^>]*+>";
    private static final Pattern XML_CHANGE_SET_DBMS_PATTERN = Pattern.compile(XML_CHANGE_SET_DBMS_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    /**
     * The leading space keeps id from matching the tail of a longer attribute name such as xid=.
     * The author, labels and context patterns below rely on the same leading space.
     */
    private static final String XML_CHANGE_SET_ID_REGEX = " id=\"(.*?)\"";
    private static final Pattern XML_CHANGE_SET_ID_PATTERN = Pattern.compile(XML_CHANGE_SET_ID_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    private static final String XML_CHANGE_SET_AUTHOR_REGEX = " author=\"(.*?)\"";
    private static final Pattern XML_CHANGE_SET_AUTHOR_PATTERN = Pattern.compile(XML_CHANGE_SET_AUTHOR_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    private static final String XML_LABELS_REGEX = " labels=\"(.*?)\"";
    private static final Pattern XML_LABELS_PATTERN = Pattern.compile(XML_LABELS_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    /**
     * Case-insensitive. The = right after context means it never matches a contextFilter
     * attribute, which has its own pattern below.
     */
    private static final String XML_CONTEXT_REGEX = " context=\"(.*?)\"";
    private static final Pattern XML_CONTEXT_PATTERN = Pattern.compile(XML_CONTEXT_REGEX, Pattern.CASE_INSENSITIVE);

    private static final String XML_CONTEXT_FILTER_REGEX = " contextFilter=\"(.*?)\"";
    private static final Pattern XML_CONTEXT_FILTER_PATTERN = Pattern.compile(XML_CONTEXT_FILTER_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Reads logicalFilePath from the root databaseChangeLog tag; determinePath consults it only
     * when includedPath is set.
     */
    private static final String XML_DATABASECHANGELOG_REGEX = ".*?<databaseChangeLog.*?logicalFilePath=\"(.*?)\"[^>]*+>";
    private static final Pattern XML_DATABASECHANGELOG_PATTERN = Pattern.compile(XML_DATABASECHANGELOG_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    /********* Include Vars *********/

    private static final String XML_INCLUDE_REGEX = "(<include .*?[^>]*+>)";
    /**
     * The space after include keeps includeAll tags out of this pattern; those are handled in
     * handleIncludes.
     */
    private static final Pattern XML_INCLUDE_PATTERN = Pattern.compile(XML_INCLUDE_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    private static final String XML_INCLUDE_FILE_REGEX = ".*?file=\"(.*?)\"[^>]*+>";
    private static final Pattern XML_INCLUDE_FILE_PATTERN = Pattern.compile(XML_INCLUDE_FILE_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    private static final String XML_INCLUDE_IGNORE_REGEX = "<include .*?ignore=\"(.*?)\"[^>]*+>";
    private static final Pattern XML_INCLUDE_IGNORE_PATTERN = Pattern.compile(XML_INCLUDE_IGNORE_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    /********* IncludeAll Vars *********/

    private static final String XML_INCLUDE_ALL_IGNORE_REGEX = "<includeAll .*?ignore=\"(.*?)\"[^>]*+>";
    private static final Pattern XML_INCLUDE_ALL_IGNORE_PATTERN = Pattern.compile(XML_INCLUDE_ALL_IGNORE_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    /**
     * Group 1 is the tag's attribute text without the element name and the closing >. The path,
     * filter, depth, comparator and errorIfMissingOrEmpty patterns below are run against that
     * text.
     */
    private static final String XML_INCLUDE_ALL_REGEX = "<includeAll (.*?)>";
    private static final Pattern XML_INCLUDE_ALL_PATTERN = Pattern.compile(XML_INCLUDE_ALL_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    private static final String XML_INCLUDE_ALL_PATH_REGEX = ".*?path=\"(.*?)\"[^>]*+";
    private static final Pattern XML_INCLUDE_ALL_PATH_PATTERN = Pattern.compile(XML_INCLUDE_ALL_PATH_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    private static final String XML_INCLUDE_ALL_FILTER_REGEX = ".*?filter=\"(.*?)\"[^>]*+";
    private static final Pattern XML_INCLUDE_ALL_FILTER_PATTERN = Pattern.compile(XML_INCLUDE_ALL_FILTER_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    private static final String XML_INCLUDE_ALL_RELATIVE_TO_CHANGELOG_FILE_REGEX = ".*?relativeToChangelogFile=\"(.*?)\"[^>]*+";
    private static final Pattern XML_INCLUDE_ALL_RELATIVE_TO_CHANGELOG_FILE_PATTERN = Pattern.compile(XML_INCLUDE_ALL_RELATIVE_TO_CHANGELOG_FILE_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    private static final String XML_INCLUDE_ALL_ERROR_IF_MISSING_OR_EMPTY_REGEX = ".*?errorIfMissingOrEmpty=\"(.*?)\"[^>]*+";
    private static final Pattern XML_INCLUDE_ALL_ERROR_IF_MISSING_OR_EMPTY_PATTERN = Pattern.compile(XML_INCLUDE_ALL_ERROR_IF_MISSING_OR_EMPTY_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    private static final String XML_INCLUDE_ALL_MIN_DEPTH_REGEX = ".*?minDepth=\"(.*?)\"[^>]*+";
    private static final Pattern XML_INCLUDE_ALL_MIN_DEPTH_PATTERN = Pattern.compile(XML_INCLUDE_ALL_MIN_DEPTH_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    private static final String XML_INCLUDE_ALL_MAX_DEPTH_REGEX = ".*?maxDepth=\"(.*?)\"[^>]*+";
    private static final Pattern XML_INCLUDE_ALL_MAX_DEPTH_PATTERN = Pattern.compile(XML_INCLUDE_ALL_MAX_DEPTH_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    private static final String XML_INCLUDE_ALL_RESOURCE_FILTER_REGEX = ".*?resourceFilter=\"(.*?)\"[^>]*+";
    private static final Pattern XML_INCLUDE_ALL_RESOURCE_FILTER_PATTERN = Pattern.compile(XML_INCLUDE_ALL_RESOURCE_FILTER_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    private static final String XML_INCLUDE_ALL_RESOURCE_COMPARATOR_REGEX = ".*?resourceComparator=\"(.*?)\"[^>]*+";
    private static final Pattern XML_INCLUDE_ALL_RESOURCE_COMPARATOR_PATTERN = Pattern.compile(XML_INCLUDE_ALL_RESOURCE_COMPARATOR_REGEX, Pattern.DOTALL| Pattern.MULTILINE);

    /**
     * Literal attribute prefixes that rewriteValueInXML inserts or searches for, each followed in
     * use by the value and a closing quote.
     */
    public static final String LABELS_TAG = " labels=\"";
    public static final String CONTEXT_TAG = " context=\"";
    public static final String CONTEXT_FILTER_TAG = " contextFilter=\"";
    public static final String XML_COMMENT_REGEX = "(?s)<!--.*?-->";
    public static final Pattern XML_COMMENT_PATTERN = Pattern.compile(XML_COMMENT_REGEX, Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Maps the start offset to the end offset of each XML comment found in the content given to
     * handle. isComment treats a tag as commented out when it lies wholly inside one of these
     * spans.
     */
    private final Map<Integer, Integer> commentPositions = new HashMap<>();

    /**
     * A non-null includedPath makes determinePath read logicalFilePath from the content instead of
     * asking the changelog for its path.
     */
    public XMLChangelogRewriter(String path, DatabaseChangeLog changeLog, String includedPath, ChangelogRewriter.MOD_TYPE modType) {
        super(path, changeLog, modType, includedPath);
    }

    @Override
    public String handle(String content) {
        String result = content;
        // Comment spans are collected before any tag is examined so that every later match can be
        // tested. Like the changeSet match offsets, they refer to the original content.
        Matcher matcher = XML_COMMENT_PATTERN.matcher(content);
        while (matcher.find()) {
            commentPositions.put(matcher.start(), matcher.end());
        }

        matcher = XML_CHANGE_SET_PATTERN.matcher(content);
        while (matcher.find()) {
            String changeSetText = matcher.group(1);
            String id = getFirstGroupValue(changeSetText, XML_CHANGE_SET_ID_PATTERN);
            String author = getFirstGroupValue(changeSetText, XML_CHANGE_SET_AUTHOR_PATTERN);
            String path = determinePath(result);
            String commentedOutChangeSetMsg = "Ignoring changeset '" + id + "::" + author + "::" + path + "'";
            String dbmsMismatchMsg = "Mismatched dbms for changeset '" + id + "::" + author + "::" + path + "'";

            Matcher ignoreMatcher = XML_CHANGE_SET_IGNORE_PATTERN.matcher(changeSetText);
            Matcher dbmsMatcher = XML_CHANGE_SET_DBMS_PATTERN.matcher(changeSetText);
            // The tests short-circuit in order, so a commented-out changeset is logged once and
            // never checked for ignore or dbms. isDbmsMatch returns true when there is no dbms
            // attribute.
            if (!isComment(matcher.start(), matcher.end(), commentedOutChangeSetMsg)
                && !isIgnored(changeSetText, ignoreMatcher, commentedOutChangeSetMsg)
                && isDbmsMatch(changeSetText, dbmsMatcher, dbmsMismatchMsg)) {

                // For contexts, getContextMatcher decides between contextFilter and context.
                // oldValue stays null when the tag has no such attribute, and rewriteValueInXML
                // then inserts one instead of replacing it.
                Matcher modMatcher = modType == ChangelogRewriter.MOD_TYPE.LABELS ? XML_LABELS_PATTERN.matcher(changeSetText) : getContextMatcher(changeSetText);
                String oldValue = null;
                if (modMatcher.find()) {
                    oldValue = modMatcher.group(1);
                }

                // Shift positions by the length change caused by earlier rewrites
                int adjust = result.length() - content.length();
                // Example: if an earlier tag gained ` labels="x"` (11 characters), a match at
                // 200..230 in content is spliced at 211..241 in result. This works because matches
                // arrive in ascending order and each splice shifts only the text after it.
                result = modifyValueInXML(result, changeSetText, oldValue, matcher.start() + adjust, matcher.end() + adjust);
            }
        }

        // Recursively scan includes found in the current file
        handleInclude(content);
        // Both scans read the original content, so the rewrites above have no effect on which
        // includes are found.
        handleIncludes(content);
        return result;
    }

    /**
     * A match counts as commented only when its start and its end both lie inside one recorded
     * span. This logs at info level, whereas isIgnored and isDbmsMatch send a UI message.
     */
    private boolean isComment(int start, int end, String message) {
        for (Map.Entry<Integer, Integer> entry : commentPositions.entrySet()) {
            if (start >= entry.getKey() && end <= entry.getValue()) {
                Scope.getCurrentScope().getLog(XMLChangelogRewriter.class).info(message);
                return true;
            }
        }
        return false;
    }

    /**
     * Any occurrence of the word contextFilter in the captured text selects the contextFilter
     * pattern; otherwise the context pattern is used.
     */
    private Matcher getContextMatcher(String changeSetText) {
        if (changeSetText.contains("contextFilter")) {
            return XML_CONTEXT_FILTER_PATTERN.matcher(changeSetText);
        }

        return XML_CONTEXT_PATTERN.matcher(changeSetText);
    }

    /**
     * For each include tag that has a file attribute, passes the file name to handleIncludedFile
     * unless the tag is inside a comment or marked ignore="true". Tags without a file attribute
     * are passed over.
     */
    private void handleInclude(String content) {
        String fileName;
        Matcher matcher = XML_INCLUDE_PATTERN.matcher(content);
        while (matcher.find()) {
            String includeText = matcher.group(1);
            final Matcher includeFileMatcher = XML_INCLUDE_FILE_PATTERN.matcher(includeText);
            if (includeFileMatcher.find() && (fileName = includeFileMatcher.group(1)) != null) {
                Matcher ignoreMatcher = XML_INCLUDE_IGNORE_PATTERN.matcher(includeText);
                if (!isComment(matcher.start(), matcher.end(), "Ignoring commented include file '" + fileName + "'")
                        && !isIgnored(includeText, ignoreMatcher, "Ignoring include file '" + fileName + "'")) {
                    handleIncludedFile(fileName);
                }
            }
        }
    }

    /**
     * The substring test on " ignore" is a quick exit. When it passes but no ignore attribute
     * matches, or the value parses as false, the text is kept. The method serves changeSet,
     * include and includeAll text alike.
     */
    private boolean isIgnored(String changeSetText, Matcher matcher, String message) {
    	 if (!changeSetText.contains(" ignore")) {
             return false;
         }
         
         if (matcher.find()) {
             boolean ignore = Boolean.parseBoolean(matcher.group(1));
             if (ignore) {
                 Scope.getCurrentScope().getUI().sendMessage(message);
                 return true;
             }
         }
         return false;
    }

    /**
     * Defaults to a match. Text without " dbms", or whose dbms attribute the pattern cannot find,
     * is processed. Only a value that DatabaseChangeLog.isDbmsMatch rejects returns false, after a
     * UI message.
     */
    private boolean isDbmsMatch(String changeSetText, Matcher matcher, String message) {
        if (!changeSetText.contains(" dbms")) {
            return true;
        }

        if (matcher.find()) {
            String dbms = matcher.group(1);
            if (!databaseChangelog.isDbmsMatch(dbms)) {
                Scope.getCurrentScope().getUI().sendMessage(message);
                return false;
            }
        }
        return true;
    }

    /**
     * For each includeAll tag that isComment and isIgnored do not reject, reads path and
     * errorIfMissingOrEmpty, lets findResources resolve the resources, and passes them to the
     * inherited handleFoundResources. path is null when the tag has no path attribute.
     */
    @Override
    protected void handleIncludes(String content) {
        String path;
        Matcher matcher = XML_INCLUDE_ALL_PATTERN.matcher(content);
        while (matcher.find()) {
            String includeAllText = matcher.group(1);
            path = getFirstGroupValue(includeAllText, XML_INCLUDE_ALL_PATH_PATTERN);

            String commentedOutMsg = "Ignoring commented includeAll path '" + path + "'";
            Matcher ignoreMatcher = XML_INCLUDE_ALL_IGNORE_PATTERN.matcher(includeAllText);
            if (isComment(matcher.start(), matcher.end(), commentedOutMsg)
                    || isIgnored(includeAllText, ignoreMatcher, commentedOutMsg)) {
                continue;
            }

            // errorIfMissingOrEmpty defaults to false when absent, and any value other than a
            // case-insensitive true also gives false.
            boolean errorIfMissing = false;
            String value;
            if ((value = getFirstGroupValue(includeAllText, XML_INCLUDE_ALL_ERROR_IF_MISSING_OR_EMPTY_PATTERN)) != null) {
                errorIfMissing = Boolean.parseBoolean(value);
            }

            SortedSet<Resource> resources = findResources(includeAllText, path, errorIfMissing);
            handleFoundResources(path, errorIfMissing, resources);
        }
    }

    /**
     * Reads each remaining includeAll attribute and applies defaults when one is absent: filter
     * falls back to resourceFilter, minDepth is 1, maxDepth is Integer.MAX_VALUE and
     * relativeToChangelogFile is false. A missing filter or comparator reaches getIncludeAllFilter
     * or getResourceComparator as null. A non-numeric depth throws NumberFormatException.
     */
    private SortedSet<Resource> findResources(String includeAllText, String path, boolean errorIfMissing) {
        String value;
        if ((value = getFirstGroupValue(includeAllText, XML_INCLUDE_ALL_FILTER_PATTERN)) == null) {
            value = getFirstGroupValue(includeAllText, XML_INCLUDE_ALL_RESOURCE_FILTER_PATTERN);
        }

        IncludeAllFilter includeAllFilter = getIncludeAllFilter(value);
        value = getFirstGroupValue(includeAllText, XML_INCLUDE_ALL_RESOURCE_COMPARATOR_PATTERN);
        Comparator<String> resourceComparator = getResourceComparator(value);
        int minDepth = 1;
        if ((value = getFirstGroupValue(includeAllText, XML_INCLUDE_ALL_MIN_DEPTH_PATTERN)) != null) {
            minDepth = Integer.parseInt(value);
        }

        int maxDepth = Integer.MAX_VALUE;
        if ((value = getFirstGroupValue(includeAllText, XML_INCLUDE_ALL_MAX_DEPTH_PATTERN)) != null) {
            maxDepth = Integer.parseInt(value);
        }

        boolean relativeToChangelogFile = false;
        if ((value = getFirstGroupValue(includeAllText, XML_INCLUDE_ALL_RELATIVE_TO_CHANGELOG_FILE_PATTERN)) != null) {
            relativeToChangelogFile = Boolean.parseBoolean(value);
        }

        // The resource accessor comes from the current Liquibase Scope. The checked SetupException
        // is rethrown wrapped in the unchecked UnexpectedLiquibaseException, so handle need not
        // declare it.
        ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
        try {
            return databaseChangelog.findResources(path, relativeToChangelogFile, includeAllFilter, errorIfMissing, resourceComparator, resourceAccessor, minDepth, maxDepth);
        } catch (SetupException e) {
            throw new UnexpectedLiquibaseException(e);
        }
    }

    /**
     * Returns result unchanged when no parsed changeset matches this path, author and id, when the
     * new value is empty, or when it equals oldValue. Otherwise it replaces the characters of
     * result from start to end with the rewritten tag text, so start and end must already be
     * shifted into result's coordinates.
     */
    private String modifyValueInXML(String result, String changeSetText, String oldValue, int start, int end) {
        String id = getFirstGroupValue(changeSetText, XML_CHANGE_SET_ID_PATTERN);
        String author = getFirstGroupValue(changeSetText, XML_CHANGE_SET_AUTHOR_PATTERN);
        String path = determinePath(result);
        ChangeSet changeSet;
        String newValue;
        // Labels come from the string form of the parsed changeset's labels, and contexts from the
        // inherited createContextStringForFile.
        if (!((changeSet = databaseChangelog.getChangeSet(path, author, id)) == null 
                || StringUtil.isEmpty(newValue = modType == ChangelogRewriter.MOD_TYPE.LABELS ? changeSet.getLabels().toString() : createContextStringForFile(changeSet))
                || oldValue != null && oldValue.equals(newValue))) {
            String newChangeSetText = rewriteValueInXML(changeSetText, oldValue, newValue);
            result = result.substring(0, start) + newChangeSetText + result.substring(end);
        }
        return result;
    }

    /**
     * An included file takes the logicalFilePath of its root tag and falls back to includedPath
     * when the root tag has none; otherwise the path comes from getPath on the changelog.
     */
    @Override
    protected String determinePath(String content) {
        String path;
        if (includedPath != null) {
            path = getFirstGroupValue(content, XML_DATABASECHANGELOG_PATTERN);
            if (path == null) {
                path = includedPath;
            }
        } else {
            path = getPath(databaseChangelog);
        }

        return path;
    } 
    
    /**
     * With no old value, the attribute goes before the first > in the text, which ends the opening
     * tag because the tag pattern allows no > inside it. For example, <changeSet id="1"
     * author="a"> with new labels x,y becomes <changeSet id="1" author="a" labels="x,y">, and
     * quoteReplacement keeps any $ or \ in the value literal. Otherwise the exact old attribute
     * text is swapped with String.replace.
     */
    private String rewriteValueInXML(String changeSetText, String oldValue, String newValue) {
        String result;
        if (modType == ChangelogRewriter.MOD_TYPE.LABELS) {
            if (oldValue == null) {
                result = changeSetText.replaceFirst(">", Matcher.quoteReplacement(LABELS_TAG + newValue + "\">"));
            } else {
                result = changeSetText.replace(LABELS_TAG + oldValue + "\"", LABELS_TAG + newValue + "\"");
            }
        } else {
            if (oldValue == null) {
                result = changeSetText.replaceFirst(">", Matcher.quoteReplacement(CONTEXT_TAG + newValue + "\">"));
            } else if (changeSetText.contains(CONTEXT_FILTER_TAG)) {
                result = changeSetText.replace(CONTEXT_FILTER_TAG + oldValue + "\"", CONTEXT_FILTER_TAG + newValue + "\"");
            } else {
                result = changeSetText.replace(CONTEXT_TAG + oldValue + "\"", CONTEXT_TAG + newValue + "\"");
            }
        }
        return result;
    }

}
