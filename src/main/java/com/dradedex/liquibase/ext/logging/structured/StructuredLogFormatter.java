/*
 * Formats java.util.logging records as JSON. Each record becomes an ordered map of timestamp,
 * level, source, thread, message, stack trace and MDC values, serialized with a flow-style,
 * double-quoted SnakeYAML dumper. When a custom log data file is configured, its global and
 * per-command excludeData lists name keys to remove, matched ignoring case or as dotted paths into
 * nested maps. Names not found are retried on the map reloaded from the produced JSON, where
 * custom MDC objects have become plain maps. A filtering error never stops a record from being
 * written; only the first is reported.
 */
package com.dradedex.liquibase.ext.logging.structured;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;
import com.dradedex.liquibase.ext.flow.action.LiquibaseCommandAction;
import com.dradedex.liquibase.ext.logging.custommdc.CustomLogDataFile;
import com.dradedex.liquibase.ext.util.JsonMinifyUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import liquibase.Scope;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.logging.LogFormat;
import liquibase.logging.core.NoOpLogService;
import liquibase.logging.mdc.CustomMdcObject;
import liquibase.logging.mdc.MdcManager;
import liquibase.parser.core.yaml.YamlParser;
import liquibase.serializer.core.yaml.YamlSerializer;
import liquibase.util.CollectionUtil;
import liquibase.util.StringUtil;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;

public class StructuredLogFormatter extends Formatter {
    /**
     * Used both to dump record maps and to load the dumped JSON back for the second filtering
     * pass.
     */
    private static final Yaml yaml;
    private static final JsonMinifyUtil minify;
    private static final MdcManager mdcManager = Scope.getCurrentScope().getMdcManager();
    /**
     * Shared by all formatter instances, so at most one filtering failure is reported per class
     * load.
     */
    private static final AtomicBoolean filterLogMessageElementsErrorOccurred = new AtomicBoolean(false);

    static {
        // Flow style with double-quoted scalars and unlimited width makes the dump close to JSON.
        // Pretty flow adds layout, which jsonifyLogMessage keeps only for JSON_PRETTY.
        DumperOptions options = new DumperOptions();
        options.setPrettyFlow(true);
        options.setSplitLines(false);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
        options.setDefaultScalarStyle(DumperOptions.ScalarStyle.DOUBLE_QUOTED);
        options.setWidth(Integer.MAX_VALUE);
        YamlSerializer.LiquibaseRepresenter representer = new YamlSerializer.LiquibaseRepresenter(options);
        // Each CustomMdcObject implementation found by the service locator is tagged as a map, so
        // it is dumped as its fields.
        List<CustomMdcObject> customObjects = Scope.getCurrentScope().getServiceLocator().findInstances(CustomMdcObject.class);
        for (CustomMdcObject object : customObjects) {
            representer.addClassTag(object.getClass(), Tag.MAP);
        }
        // SafeConstructor limits loading to standard maps, lists and scalars.
        yaml = new Yaml(new SafeConstructor(YamlParser.createLoaderOptions()), representer, options, new YamlSerializer.LiquibaseResolver());
        minify = new JsonMinifyUtil();
    }

    @Override
    public String format(LogRecord record) {
        // Order: build, filter the live map, serialize, then reparse and filter again only for
        // names still missing. If the first filtering throws, missingElementNames stays null and
        // the second pass is skipped.
        Map<String, Object> logMessageElements = buildLogMessageElements(record);

        List<Object> missingElementNames = null;
        try {
            missingElementNames = filterLogMessageElements(logMessageElements);
        } catch (Exception e) {
            warnAboutFailedFiltering(e);
        }

        String json = jsonifyLogMessage(logMessageElements);
        if (missingElementNames != null && !missingElementNames.isEmpty()) {
            try {
                json = parseAndFilterJson(json, missingElementNames);
            } catch (Exception e) {
                warnAboutFailedFiltering(e);
            }
        }

        return json;
    }

    private void warnAboutFailedFiltering(Exception e) {
        // getAndSet makes only the first caller to flip the flag send the message, even across
        // threads.
        if (!filterLogMessageElementsErrorOccurred.getAndSet(true)) {
            Scope.getCurrentScope().getUI().sendErrorMessage(
                    "Failed to filter log message elements; suppressing additional exceptions of this type.",
                    e);
        }
    }

    private String parseAndFilterJson(String json, List<Object> missingElementNames) {
        Map<String, Object> logMessageElements = yaml.load(json);
        this.filterLogMessageElements(logMessageElements, missingElementNames);
        return jsonifyLogMessage(logMessageElements);
    }

    /**
     * Returns an empty list when the setting was not found or its resource does not exist.
     * Otherwise it returns the names, from both the global and the command-specific lists, that
     * could not be removed.
     */
    private List<Object> filterLogMessageElements(Map<String, Object> logMessageElements) {
        if (ExtendedLiquibaseCommandLineConfiguration.CUSTOM_LOG_DATA_FILE.getCurrentConfiguredValue().found()
                && CustomLogDataFile.getResource().exists()) {
            List<Object> missingElementNames = new ArrayList<>();
            Map<String, Object> fileContents = CustomLogDataFile.getFileContents();
            this.processCommandAgnostic(logMessageElements, missingElementNames, fileContents);
            this.processCommandSpecific(logMessageElements, missingElementNames, fileContents);
            return missingElementNames;
        } else {
            return Collections.emptyList();
        }
    }

    private void processCommandAgnostic(Map<String, Object> logMessageElements, List<Object> missingElementNames, Map<String, Object> fileContents) {
        // Matches "liquibase.excludeData" in any case; a value that is not a List is ignored.
        Object excludeData = fileContents.get(findKeyInMapIgnoreCase("liquibase.excludeData", fileContents));
        if (excludeData instanceof List) {
            missingElementNames.addAll(filterLogMessageElements(logMessageElements, (List<Object>) excludeData));
        }
    }

    private void processCommandSpecific(Map<String, Object> logMessageElements, List<Object> missingElementNames, Map<String, Object> fileContents) {
        // A key such as "liquibase.command.update" is lowercased and stripped to "update", mapped
        // through getActualCommandName under a no-op log service, and compared ignoring case with
        // the MDC value "liquibaseCommandName". Its value is read as a list whose first element is
        // a map holding excludeData. Any exception, such as a value of the wrong shape, is
        // reported through warnAboutFailedFiltering and ends the loop over the remaining keys.
        String command = (String) Scope.getCurrentScope().getMdcManager().getAll().get("liquibaseCommandName");
        if (StringUtil.isNotEmpty(command)) {
            try {
                for (Map.Entry<String, Object> entry : fileContents.entrySet()) {
                    String key = entry.getKey().toLowerCase();
                    if (key.contains("liquibase.command.")) {
                        String strippedKey = key.replace("liquibase.command.", "");
                        String commandName = Scope.child(Collections.singletonMap(Scope.Attr.logService.toString(), new NoOpLogService()), () -> LiquibaseCommandAction.getActualCommandName(strippedKey))[0];
                        if (commandName.equalsIgnoreCase(command)) {
                            Object value = entry.getValue();
                            if (value instanceof List) {
                                List<Object> listValue = (List<Object>) value;
                                missingElementNames.addAll(filterLogMessageElements(logMessageElements, (List<Object>) ((Map<String, Object>) listValue.get(0)).get("excludeData")));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                warnAboutFailedFiltering(e);
            }
        }
    }

    /**
     * A null list counts as empty. Each name is first removed as a top-level key, matched ignoring
     * case. If that removes nothing, because no key matched or its value was null, the name is
     * split on dots and tried as a nested path. For example, "chunk.id" removes "id" inside the
     * "chunk" map. Names that fail both ways are returned.
     */
    private List<Object> filterLogMessageElements(Map<String, Object> logMessageElements, List<Object> excludeData) {
        List<Object> missingKeys = new ArrayList<>();
        for (Object excludeKey : CollectionUtil.createIfNull(excludeData)) {
            String value = String.valueOf(excludeKey);
            String foundKey = findKeyInMapIgnoreCase(value, logMessageElements);
            if (logMessageElements.remove(foundKey) == null) {
                if (!removeNestedValue(logMessageElements, value.split("\\."))) {
                    missingKeys.add(value);
                }
            }
        }
        return missingKeys;
    }

    /**
     * Returns the map's own spelling of the first key equal to keyToFind ignoring case, or null.
     * When two keys differ only in case, iteration order decides which one is returned.
     */
    public static String findKeyInMapIgnoreCase(String keyToFind, Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(keyToFind)) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Walks the segments through nested maps and returns false as soon as a step is missing or not
     * a map. It returns true only when the last segment removes a non-null value; e.g. path [a, b]
     * on {a:{B:1}} removes B.
     */
    private static boolean removeNestedValue(Map<String, Object> logMessageElements, String... path) {
        Object obj = logMessageElements;
        for (Iterator<String> iterator = Arrays.stream(path).iterator(); iterator.hasNext() && obj instanceof Map;) {
            String key = iterator.next();

            Map<String, Object> current = (Map<String, Object>) obj;

            String foundKey = findKeyInMapIgnoreCase(key, current);

            if (!iterator.hasNext()) {
                return current.remove(foundKey) != null;
            }

            obj = current.get(foundKey);
        }
        return false;
    }

    private Map<String, Object> buildLogMessageElements(LogRecord record) {
        // Fixed fields go in first; MDC entries added later overwrite any fixed field with the
        // same name, and null MDC values are written as empty strings.
        Map<String, Object> logMessageElements = new LinkedHashMap<>();

        logMessageElements.put("timestamp", Instant.ofEpochMilli(record.getMillis()).toString());
        logMessageElements.put("level", record.getLevel().getName());

        if (StringUtil.isNotEmpty(record.getSourceClassName())) {
            logMessageElements.put("class", record.getSourceClassName());
        }

        if (StringUtil.isNotEmpty(record.getSourceMethodName())) {
            logMessageElements.put("method", record.getSourceMethodName());
        }

        logMessageElements.put("thread", String.valueOf(record.getThreadID()));
        logMessageElements.put("message", (StringUtil.isEmpty(record.getMessage()) ? "" : record.getMessage()));

        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The leading newline starts the stack trace on its own line.
            pw.println();
            record.getThrown().printStackTrace(pw);
            pw.close();
            logMessageElements.put("exception", sw.toString());
        }

        Map<String, Object> mdcVals = mdcManager.getAll();
        if (mdcVals != null) {
            for (Map.Entry<String, Object> entry : mdcVals.entrySet()) {
                if (entry.getValue() == null) {
                    logMessageElements.put(entry.getKey(), "");
                } else {
                    logMessageElements.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return logMessageElements;
    }

    private String jsonifyLogMessage(Map<String, Object> logMessageElements) {
        // The map is dumped with a MAP root tag, class tag marks are stripped by YamlSerializer,
        // and a null written as `!!null "null"` becomes the string "null".
        String jsonWithClassMarks = yaml.dumpAs(logMessageElements, Tag.MAP, DumperOptions.FlowStyle.FLOW);

        String cleansedJson = YamlSerializer.removeClassTypeMarksFromSerializedJson(jsonWithClassMarks);
        cleansedJson = cleansedJson.replace("!!null \"null\"", "\"null\"");

        // Formats other than JSON_PRETTY are minified to a single line and followed by the line
        // separator, so each record takes one line.
        if (LiquibaseCommandLineConfiguration.LOG_FORMAT.getCurrentValue() == LogFormat.JSON_PRETTY) {
            return cleansedJson;
        } else {
            return minify.minify(cleansedJson) + System.lineSeparator();
        }
    }
}
