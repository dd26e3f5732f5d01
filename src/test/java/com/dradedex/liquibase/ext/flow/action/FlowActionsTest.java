/*
 * Runs flows whose actions do real work against in-memory H2 databases and files in a temporary
 * folder. It checks the database and output files afterwards, and covers shell failures with the
 * end stage and per-stage global args. It also unit-tests how Liquibase command names are matched.
 */
package com.dradedex.liquibase.ext.flow.action;

import static com.dradedex.liquibase.ext.command.FlowCommandStepTest.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.command.FlowCommandStep;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import liquibase.exception.CommandExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlowActionsTest {
    @TempDir
    Path dir;

    /**
     * Writes a one-changeset YAML changelog that creates the named table with a single int column.
     */
    private void changelog(String name, String table) throws Exception {
        Files.writeString(dir.resolve(name), "databaseChangeLog:\n  - changeSet:\n      id: 1\n      author: dev\n      changes:\n"
                + "        - createTable: {tableName: " + table + ", columns: [{column: {name: id, type: int}}]}\n");
    }

    /**
     * Gives 1 when a table with exactly this name exists in the database at the URL, and 0
     * otherwise.
     */
    private static int count(String url, String table) throws Exception {
        try (Connection connection = DriverManager.getConnection(url);
                PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?")) {
            statement.setString(1, table);
            try (ResultSet rows = statement.executeQuery()) {
                // COUNT(*) always returns one row, so next() is called without a check.
                rows.next();
                return rows.getInt(1);
            }
        }
    }

    @Test
    void liquibaseActionsRunCommandsShareAnOutputFileAndRunAnotherFlow() throws Exception {
        changelog("changelog.yaml", "PERSON");
        Files.writeString(dir.resolve("second.yaml"), "stages:\n  S:\n    actions:\n      - {type: shell, command: echo second flow}\n");
        String sql = dir.resolve("out.sql").toString();
        // DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive after its last connection closes,
        // so the later count can still see it. Commands and argument names are mixed between kebab
        // and camel forms (update-sql and updateSql, changelog-file and changelogFile, outputFile
        // and output-file), and a nested flow command runs second.yaml.
        String shown = run(dir, "globalVariables: {DB: 'jdbc:h2:mem:actions;DB_CLOSE_DELAY=-1'}\nstages:\n  S:\n    actions:\n"
                + "      - {type: liquibase, command: update-sql, cmdArgs: {url: '${DB}', changelog-file: changelog.yaml, outputFile: '" + sql + "'}}\n"
                + "      - {type: liquibase, command: update, cmdArgs: {url: '${DB}', changelogFile: changelog.yaml}}\n"
                + "      - {type: liquibase, command: flow, cmdArgs: {flowFile: '" + dir.resolve("second.yaml") + "'}}\n"
                + "      - {type: liquibase, command: updateSql, cmdArgs: {url: '${DB}', changelogFile: changelog.yaml, output-file: '" + sql + "'}}\n",
                new HashMap<>(), FlowCommandStep.COMMAND_NAME);
        assertEquals(1, count("jdbc:h2:mem:actions", "PERSON"));
        String script = Files.readString(dir.resolve("out.sql"));
        // Both update-sql runs wrote to the same file, so the header text appears twice. Splitting
        // on it gives three pieces, and three minus one is two.
        assertEquals(2, script.split("Update Database Script").length - 1, script);
        assertTrue(script.contains("CREATE TABLE PUBLIC.PERSON"), script);
        assertTrue(shown.contains("second flow"), shown);
    }

    @Test
    void shellActionsShowTheirOutputAndAFailureStillRunsTheEndStage() throws Exception {
        // The second action exits with code 3, so the third never runs, but the end stage still
        // does.
        String flow = "stages:\n  S:\n    actions:\n      - {type: shell, command: echo shown output}\n      - {type: shell, command: 'echo failing; exit 3'}\n"
                + "      - {type: shell, command: echo not reached}\nendStage:\n  actions:\n    - {type: shell, command: echo end stage ran}\n";
        String message = assertThrows(CommandExecutionException.class, () -> run(dir, flow, new HashMap<>(), FlowCommandStep.COMMAND_NAME)).getMessage();
        // The failure message carries the output of the end stage before the exit code report,
        // which shows the end stage ran before the error was raised.
        assertTrue(message.matches("(?s).*shown output.*failing.*end stage ran.*returned a code of 3.*"), message);
        assertTrue(!message.contains("not reached\n"), message);
    }

    @Test
    void stageGlobalArgsHoldOnlyForTheirStage() throws Exception {
        changelog("a.yaml", "A");
        changelog("b.yaml", "B");
        // Only the Own stage sets the changelog table name to MY_LOG. Default uses the standard
        // setting with the same database.
        run(dir, "stages:\n  Own:\n    globalArgs: {database-changelog-table-name: MY_LOG}\n    actions:\n"
                + "      - {type: liquibase, command: update, cmdArgs: {url: 'jdbc:h2:mem:args;DB_CLOSE_DELAY=-1', changelogFile: a.yaml}}\n"
                + "  Default:\n    actions:\n"
                + "      - {type: liquibase, command: update, cmdArgs: {url: 'jdbc:h2:mem:args;DB_CLOSE_DELAY=-1', changelogFile: b.yaml}}\n",
                new HashMap<>(), FlowCommandStep.COMMAND_NAME);
        String url = "jdbc:h2:mem:args";
        // Tables A, B and MY_LOG each exist exactly once, giving 1 + 1 + 1.
        assertEquals(3, count(url, "A") + count(url, "B") + count(url, "MY_LOG"));
        try (Connection connection = DriverManager.getConnection(url);
                ResultSet rows = connection.createStatement().executeQuery("SELECT FILENAME FROM DATABASECHANGELOG")) {
            assertTrue(rows.next());
            // The first row of the standard DATABASECHANGELOG is b.yaml's, which shows the Default
            // stage went back to the standard table.
            assertEquals("b.yaml", rows.getString(1));
        }
    }

    @Test
    void actualCommandNameMatchesIgnoringCaseAndSeparators() {
        // Case and dashes are ignored, so all four spellings give "changelogSync".
        for (String name : new String[] { "changelog-sync", "changelogSync", "changelogsync", "CHANGELOG-SYNC" }) {
            assertArrayEquals(new String[] { "changelogSync" }, LiquibaseCommandAction.getActualCommandName(name), name);
        }
        // Spaces split a name into the words of a nested command.
        assertArrayEquals(new String[] { "flow", "validate" }, LiquibaseCommandAction.getActualCommandName("flow validate"));
        // Words that match no command are returned split as given rather than rejected.
        assertArrayEquals(new String[] { "no", "such" }, LiquibaseCommandAction.getActualCommandName("no such"));
    }
}
