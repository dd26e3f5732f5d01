/*
 * Tests the structured JSON log formatter, custom log data exclusions and the thread-local MDC
 * manager. Formatting runs inside scopes that set the log format, the MDC plugin and an optional
 * custom log data file. A handler on the root logger captures the "Flow command complete" record
 * from a real flow run. Caches and the MDC are reset around each test so settings from one test
 * can't leak into another.
 */
package com.dradedex.liquibase.ext.logging;

import static com.dradedex.liquibase.ext.command.FlowCommandStepTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.command.FlowCommandStep;
import com.dradedex.liquibase.ext.logging.custommdc.CustomLogDataFile;
import com.dradedex.liquibase.ext.logging.structured.StructuredLogFormatter;
import com.dradedex.liquibase.ext.logging.structured.StructuredMdcManager;
import com.dradedex.liquibase.ext.util.JsonMinifyUtil;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import liquibase.Scope;
import liquibase.exception.CommandExecutionException;
import liquibase.logging.mdc.MdcManager;
import liquibase.ui.ConsoleUIService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

class StructuredLoggingTest {
    @TempDir Path dir;
    /**
     * Collects the throwables passed to the console error method, so tests can count how often a
     * filter failure was reported.
     */
    final List<Throwable> errors = new ArrayList<>();
    /**
     * Any error message other than a filter failure fails the test through the assertion.
     */
    final ConsoleUIService ui = new ConsoleUIService() {
        @Override public void sendErrorMessage(String m, Throwable e) {
            assertTrue(m.startsWith("Failed to filter log message elements"), m);
            errors.add(e);
        }
    };

    /**
     * The custom log data cache and the MDC are static or thread-held, so they are cleared both
     * before and after each test.
     */
    @BeforeEach @AfterEach void reset() {
        CustomLogDataFile.clearCache();
        new StructuredMdcManager().clear();
    }

    /**
     * The quotes and the double space in the message test escaping, and show that minifying keeps
     * whitespace inside strings. A fixed instant makes the timestamp predictable.
     */
    static LogRecord rec() {
        LogRecord r = new LogRecord(Level.WARNING, "say \"hi  there\"");
        r.setInstant(Instant.parse("2024-05-06T07:08:09.123Z"));
        r.setSourceClassName("a.B");
        r.setSourceMethodName("m");
        return r;
    }

    /**
     * The formatter takes its MDC manager when its class loads, so every scope that may load it
     * names the project's manager, whichever test runs first.
     */
    Map<String, Object> scope(String... kv) {
        // JSON is the default format and the plugin key selects StructuredMdcManager. Later pairs
        // can replace either value.
        Map<String, Object> s = new HashMap<>(Map.of(Scope.Attr.ui.name(), ui, "liquibase.logFormat", "JSON",
                "liquibase.plugin." + MdcManager.class.getName(), StructuredMdcManager.class));
        // The arguments are read as key and value pairs, for example "liquibase.logFormat",
        // "JSON_PRETTY".
        for (int i = 0; i < kv.length; i += 2) s.put(kv[i], kv[i + 1]);
        return s;
    }

    String fmt(LogRecord r, String... kv) throws Exception {
        // The formatter is built and used inside the scope, so it reads that scope's settings.
        return Scope.child(scope(kv), () -> new StructuredLogFormatter().format(r));
    }

    static Map<String, Object> parse(String json) {
        // SnakeYAML reads these JSON objects as flow mappings and returns ordered maps, so key
        // order can be checked.
        return new Yaml().load(json);
    }

    @Test void jsonIsOneLineAndPrettyIsMultiLine() throws Exception {
        String json = fmt(rec());
        // The record ends with exactly one line separator, and stripping it must leave a single
        // line.
        assertTrue(json.endsWith(System.lineSeparator()));
        String line = json.strip();
        assertFalse(line.contains("\n") || line.contains("\r"), line);
        assertTrue(line.contains("\"message\":\"say \\\"hi  there\\\"\""), line);
        Map<String, Object> m = parse(line);
        // These are the fields and their order when no exclusions apply.
        assertEquals(List.of("timestamp", "level", "class", "method", "thread", "message"), new ArrayList<>(m.keySet()));
        assertEquals("2024-05-06T07:08:09.123Z", m.get("timestamp"));
        assertEquals("WARNING", m.get("level"));
        assertEquals("say \"hi  there\"", m.get("message"));

        String pretty = fmt(rec(), "liquibase.logFormat", "JSON_PRETTY");
        assertTrue(pretty.strip().split("\n").length >= 6, pretty);
        assertEquals(m, parse(pretty));
        // Minifying the pretty form gives the compact line exactly, which shows the two forms
        // differ only in whitespace outside strings.
        assertEquals(line, new JsonMinifyUtil().minify(pretty));

        LogRecord t = rec();
        t.setThrown(new IllegalStateException("bad\tthing"));
        String withEx = fmt(t).strip();
        // Even with a stack trace, the record stays on one line, so line breaks inside the
        // exception text must be escaped.
        assertFalse(withEx.contains("\n"), withEx);
        String ex = (String) parse(withEx).get("exception");
        // The exception field starts with a line separator followed by the exception's class and
        // message, with the tab kept.
        assertTrue(ex.startsWith(System.lineSeparator() + "java.lang.IllegalStateException: bad\tthing"), ex);
    }

    @Test void excludeDataRemovesNamesIgnoringCase() throws Exception {
        Path f = Files.writeString(dir.resolve("c.yaml"),
                "liquibase.excludeData:\n  - LEVEL\n  - Method\n  - message.nope\n  - nope.x\n");
        String json = fmt(rec(), "liquibase.customLogDataFile", f.toString());
        Map<String, Object> m = parse(json);
        assertEquals(List.of("timestamp", "class", "thread", "message"), new ArrayList<>(m.keySet()));
        assertEquals("say \"hi  there\"", m.get("message"));
        assertTrue(json.endsWith(System.lineSeparator()) && !json.strip().contains("\n"), json);
        assertTrue(errors.isEmpty(), errors::toString);
    }

    @Test void missingFileGivesUnfilteredRecordAndOneError() throws Exception {
        String plain = fmt(rec());
        CustomLogDataFile.clearCache(); // the default file's resource was cached
        Path f = dir.resolve("missing.yaml");
        String p = f.toString();
        // A missing file leaves the record exactly as it was without a custom file, for both
        // calls.
        assertEquals(plain, fmt(rec(), "liquibase.customLogDataFile", p));
        assertEquals(plain, fmt(rec(), "liquibase.customLogDataFile", p));
        // Two formats with the missing file produce only one reported error.
        assertEquals(1, errors.size());
        Throwable c = errors.get(0);
        while (c != null && !(c instanceof FileNotFoundException)) c = c.getCause();
        assertNotNull(c, "cause should be FileNotFoundException");
        assertTrue(c.getMessage().contains(p), c.getMessage());

        // a failed lookup is not cached: once the file exists it is used
        Files.writeString(f, "liquibase.excludeData: [level]\n");
        assertFalse(parse(fmt(rec(), "liquibase.customLogDataFile", p)).containsKey("level"));
        // The error count stays at one once the file exists and is read.
        assertEquals(1, errors.size());
    }

    /**
     * Runs the flow as the CLI does, with the formatter on a root handler, and gives the one
     * "Flow command complete" record it wrote.
     */
    Map<String, Object> flowRecord(String flow, String... kv) throws Exception {
        List<String> records = new ArrayList<>();
        // Keeps only the flow summary record, formatted by this handler's formatter. All other
        // records are ignored.
        Handler keep = new Handler() {
            @Override public void publish(LogRecord r) {
                if ("Flow command complete".equals(r.getMessage())) records.add(getFormatter().format(r));
            }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // Added on the root logger so the flow's record reaches it, and removed in finally so
        // later tests don't collect records.
        Logger.getLogger("").addHandler(keep);
        try {
            Scope.child(scope(kv), () -> {
                // The formatter is created inside the scope, so it reads the scope's log format
                // and custom data file.
                keep.setFormatter(new StructuredLogFormatter());
                try {
                    run(dir, flow, new HashMap<>(), FlowCommandStep.COMMAND_NAME);
                } catch (CommandExecutionException failedStage) {
                    // the record's outcome tells
                }
            });
        } finally {
            Logger.getLogger("").removeHandler(keep);
        }
        // Exactly one summary record is expected for each flow run.
        assertEquals(1, records.size(), records::toString);
        return parse(records.get(0));
    }

    @Test void flowSummaryRecordHoldsTheFlowItsOutcomeAndDropsDottedExclusions() throws Exception {
        Map<String, Object> m = flowRecord("stages:\n  First:\n    actions:\n      - {type: shell, command: echo one}\n"
                + "  Second:\n    actions:\n      - {type: shell, command: echo two}\nendStage:\n  actions:\n    - {type: shell, command: echo end}\n");
        // On success there is a start and a stop time but no failed-stage field.
        assertEquals("Success", m.get("flowFileOutcome"));
        assertTrue(m.containsKey("flowStart") && m.containsKey("flowStop") && !m.containsKey("flowFileFailedStage"), m::toString);
        Map<String, Object> root = (Map<String, Object>) m.get("flowFileRoot");
        assertTrue(String.valueOf(root.get("flowFilePath")).endsWith("flow.yaml"), root::toString);
        // Stages appear in file order, each with only its name and the type and command of its
        // actions.
        assertEquals(List.of(Map.of("name", "First", "actions", List.of(Map.of("type", "shell", "command", "echo one"))),
                Map.of("name", "Second", "actions", List.of(Map.of("type", "shell", "command", "echo two")))), root.get("stages"));
        assertEquals(Map.of("name", "endStage", "actions", List.of(Map.of("type", "shell", "command", "echo end"))), root.get("endStage"));

        CustomLogDataFile.clearCache(); // the default file's resource was cached
        // A dotted exclusion removes the nested stages key from flowFileRoot but keeps the path
        // beside it.
        Path f = Files.writeString(dir.resolve("c.yaml"), "liquibase.excludeData: [flowFileRoot.stages]\n");
        m = flowRecord("stages:\n  Broken:\n    actions:\n      - {type: shell, command: exit 4}\n", "liquibase.customLogDataFile", f.toString());
        // A failing stage makes the outcome "Fail" and puts its stage name in flowFileFailedStage.
        assertEquals("Fail", m.get("flowFileOutcome"));
        assertEquals("Broken", m.get("flowFileFailedStage"));
        root = (Map<String, Object>) m.get("flowFileRoot");
        assertTrue(!root.containsKey("stages") && root.containsKey("flowFilePath"), root::toString);
    }

    @Test void mdcManagerIsPerThreadOrderedAndLive() throws Exception {
        StructuredMdcManager mdc = new StructuredMdcManager();
        // The view is taken before any put, yet it shows every later change, so getAll returns a
        // live view.
        Map<String, Object> view = mdc.getAll();
        mdc.put("a", "1");
        mdc.put("b", Map.of("k", "v"));
        mdc.put("c", "3");
        // Overwriting "a" changes its value but keeps its first-insertion position.
        mdc.put("a", "9");
        assertEquals(List.of("a", "b", "c"), new ArrayList<>(view.keySet()));
        assertEquals("9", view.get("a"));
        assertEquals(Map.of("k", "v"), view.get("b"));
        // The view rejects writes, so changes go only through put and remove.
        assertThrows(UnsupportedOperationException.class, () -> view.put("z", "z"));

        Map<String, Object> seen = new HashMap<>();
        // The other thread sees an empty map, and its put does not reach this thread, because each
        // thread has its own MDC.
        Thread t = new Thread(() -> {
            seen.putAll(mdc.getAll());
            mdc.put("other", "x");
        });
        t.start();
        // Joining waits for the thread to finish, so reading seen afterwards sees what it wrote.
        t.join();
        assertTrue(seen.isEmpty(), seen::toString);
        assertFalse(mdc.getAll().containsKey("other"));

        mdc.remove("c");
        assertEquals(List.of("a", "b"), new ArrayList<>(mdc.getAll().keySet()));
        mdc.clear();
        assertTrue(mdc.getAll().isEmpty());
        // After clear, new puts work as usual on the same manager.
        mdc.put("d", "4");
        assertEquals(Map.of("d", "4"), mdc.getAll());
    }
}
