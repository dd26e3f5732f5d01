/*
 * Tests the changelog rewriters for XML, YAML, JSON and formatted SQL. Each test parses a
 * changelog written to a temporary folder, sets every parsed changeset's labels and contexts to
 * "new", and compares the rewritten text or the files on disk with the expected text. The cases
 * cover replacing an existing value, inserting a missing one, leaving ignored, other-DBMS and
 * commented-out changesets alone, and rewriting files that are pulled in through include and
 * includeAll.
 */
package com.dradedex.liquibase.ext.changelog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dradedex.liquibase.ext.changelog.ChangelogRewriter.MOD_TYPE;

import liquibase.ContextExpression;
import liquibase.Labels;
import liquibase.Scope;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.resource.ResourceAccessor;

class ChangelogRewriterTest {

    @TempDir
    Path dir;

    /**
     * Wraps a body in a databaseChangeLog root element with the standard namespace and schema
     * location, so the XML parser accepts it.
     */
    private static String xml(String body) {
        String ns = "http://www.liquibase.org/xml/ns/dbchangelog";
        return "<databaseChangeLog xmlns=\"" + ns + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + "    xsi:schemaLocation=\"" + ns + " " + ns + "/dbchangelog-latest.xsd\">\n" + body + "</databaseChangeLog>\n";
    }

    /**
     * The attributes text is put right after author="dev", so tests can add labels, context or
     * other attributes in a known place.
     */
    private static String xmlChangeSet(String id, String attributes) {
        return "  <changeSet id=\"" + id + "\" author=\"dev\"" + attributes + ">\n    <sql>select 1</sql>\n  </changeSet>\n";
    }

    /**
     * The extra lines go between author and changes, so a rewriter that inserts a missing key has
     * a fixed spot to compare against.
     */
    private static String yamlChangeSet(String id, String extra) {
        return "  - changeSet:\n      id: " + id + "\n      author: dev\n" + extra + "      changes:\n        - sql:\n            sql: select 1\n";
    }

    /**
     * The extra text follows the author line and must end with a comma and a newline to keep the
     * JSON valid.
     */
    private static String jsonChangeSet(String id, String extra) {
        return "  {\"changeSet\": {\n    \"id\": \"" + id + "\",\n    \"author\": \"dev\",\n" + extra + "    \"changes\": [{\"sql\": {\"sql\": \"select 1\"}}]\n  }}";
    }

    /**
     * Writes the files (name and text pairs) and parses the first one for database type h2. Every
     * changeset gets the labels and context "new", and the first file's text is rewritten.
     */
    private String rewrite(MOD_TYPE modType, String... files) throws Exception {
        // The files arrive as name and text pairs, so the loop steps by two. The parent folders
        // are created first so nested names such as "inc/sub.yaml" can be written.
        for (int i = 0; i < files.length; i += 2) {
            Files.createDirectories(dir.resolve(files[i]).getParent());
            Files.writeString(dir.resolve(files[i]), files[i + 1]);
        }
        String file = files[0];
        ResourceAccessor accessor = new DirectoryResourceAccessor(dir);
        // Parsing runs in a child scope holding this folder's resource accessor, so the parser and
        // any includes resolve paths against the temporary folder.
        return Scope.child(Map.of(Scope.Attr.resourceAccessor.name(), accessor), () -> {
            ChangeLogParameters parameters = new ChangeLogParameters();
            // The DBMS check compares against this type name; the test below expects changesets
            // marked dbms oracle to stay unchanged.
            parameters.set("database.typeName", "h2");
            DatabaseChangeLog changeLog = ChangeLogParserFactory.getInstance().getParser(file, accessor).parse(file, parameters, accessor);
            // Every changeset the parser returned, including those from included files, gets the
            // new values that the rewriter writes back.
            for (ChangeSet changeSet : changeLog.getChangeSets()) {
                changeSet.setLabels(new Labels("new"));
                changeSet.setContextFilter(new ContextExpression("new"));
            }
            // The rewriter is chosen by file extension, and anything other than .xml, .yaml or
            // .json is treated as formatted SQL.
            ChangelogRewriter rewriter = file.endsWith(".xml") ? new XMLChangelogRewriter(file, changeLog, null, modType)
                    : file.endsWith(".yaml") ? new YamlChangelogRewriter(file, changeLog, modType)
                    : file.endsWith(".json") ? new JsonChangelogRewriter(file, changeLog, modType)
                    : new FormattedSqlChangelogRewriter(file, changeLog, null, modType);
            // Only the first file's text is passed in and returned. Included files are checked
            // through their contents on disk.
            return rewriter.handle(files[1]);
        });
    }

    @Test
    void xmlLabels() throws Exception {
        // Changeset 1 has no labels, so the attribute is inserted. Changeset 2's "old" is
        // replaced, and its context attribute is left as it is.
        String out = rewrite(MOD_TYPE.LABELS, "main.xml", xml(xmlChangeSet("1", "") + xmlChangeSet("2", " labels=\"old\" context=\"c\"")));
        assertEquals(xml(xmlChangeSet("1", " labels=\"new\"") + xmlChangeSet("2", " labels=\"new\" context=\"c\"")), out);
    }

    @Test
    void yamlContexts() throws Exception {
        String out = rewrite(MOD_TYPE.CONTEXTS, "main.yaml", "databaseChangeLog:\n" + yamlChangeSet("1", "      labels: l\n") + yamlChangeSet("2", "      context: old\n"));
        // An inserted key gets two spaces after the colon ("context:  \"new\""), while a replaced
        // value keeps the file's single space. Changeset 1's labels line is untouched because this
        // run rewrites contexts only.
        String expected = "databaseChangeLog:\n" + yamlChangeSet("1", "      labels: l\n      context:  \"new\"\n") + yamlChangeSet("2", "      context: \"new\"\n");
        // The rewriter writes system line separators, so they are turned into "\n" before the
        // comparison.
        assertEquals(expected, out.replace(System.lineSeparator(), "\n"));
    }

    @Test
    void jsonLabels() throws Exception {
        String out = rewrite(MOD_TYPE.LABELS, "main.json", "{\"databaseChangeLog\": [\n" + jsonChangeSet("1", "") + ",\n" + jsonChangeSet("2", "    \"labels\": \"old\",\n") + "\n]}\n");
        // A missing "labels" is inserted right after the author line, in the same place where
        // changeset 2 already had it.
        String expected = "{\"databaseChangeLog\": [\n" + jsonChangeSet("1", "    \"labels\": \"new\",\n") + ",\n" + jsonChangeSet("2", "    \"labels\": \"new\",\n") + "\n]}\n";
        assertEquals(expected, out.replace(System.lineSeparator(), "\n"));
    }

    @Test
    void formattedSqlContexts() throws Exception {
        String sql = "--liquibase formatted sql\n--changeset dev:1\nselect 1;\n--changeset dev:2 context:old\nselect 2;\n--changeset dev:10 labels:l\nselect 10;\n";
        // Replacing "dev:1\n" matches changeset 1 only, since "dev:10" is followed by a space. An
        // appended context ends with a trailing space, and an existing "context:old" is replaced
        // in place.
        String expected = sql.replace("dev:1\n", "dev:1 context:\"new\" \n").replace("labels:l", "labels:l context:\"new\" ").replace("context:old", "context:\"new\"");
        assertEquals(expected, rewrite(MOD_TYPE.CONTEXTS, "main.sql", sql));
    }

    @Test
    void ignoredOtherDbmsAndCommentedOutChangeSetsStay() throws Exception {
        // Changeset 1 has a comment after its opening tag and is followed by a commented-out copy
        // of itself. Changeset 2 is ignored and changeset 3 is limited to oracle, so only
        // changeset 1 may change.
        String text = xml(xmlChangeSet("1", "").replaceFirst(">", "> <!-- note -->") + "  <!-- <changeSet id=\"1\" author=\"dev\"></changeSet> -->\n"
                + xmlChangeSet("2", " ignore=\"true\"") + xmlChangeSet("3", " dbms=\"oracle\""));
        // replaceFirst hits changeset 1's opening tag, which is the first "\"dev\">" in the text,
        // so the commented-out copy and the other two changesets must come back unchanged.
        assertEquals(text.replaceFirst("\"dev\">", "\"dev\" labels=\"new\">"), rewrite(MOD_TYPE.LABELS, "main.xml", text));
        String sql = "--liquibase formatted sql\n--changeset dev:1 ignore:true\nselect 1;\n--changeset dev:2 dbms:oracle\nselect 2;\n";
        // Both SQL changesets are skipped, one ignored and one for another DBMS, so the text must
        // come back as it went in.
        assertEquals(sql, rewrite(MOD_TYPE.LABELS, "main.sql", sql));
        String yaml = "databaseChangeLog:\n" + yamlChangeSet("1", "      ignore: true\n") + yamlChangeSet("2", "      dbms: oracle\n");
        assertEquals(yaml, rewrite(MOD_TYPE.CONTEXTS, "main.yaml", yaml).replace(System.lineSeparator(), "\n"));
        String json = "{\"databaseChangeLog\": [\n" + jsonChangeSet("1", "    \"ignore\": true,\n") + "\n]}\n";
        assertEquals(json, rewrite(MOD_TYPE.LABELS, "main.json", json).replace(System.lineSeparator(), "\n"));
    }

    @Test
    void includedFilesAreRewrittenOnDisk() throws Exception {
        // The main file holds only include and includeAll entries and no changesets, so its own
        // text must not change.
        String main = xml("  <include file=\"inc/sub.yaml\"/>\n  <includeAll path=\"all/\"/>\n");
        String subYaml = "databaseChangeLog:\n" + yamlChangeSet("y", "")
                + "  - include:\n      file: leaf.xml\n      relativeToChangelogFile: true\n";
        assertEquals(main, rewrite(MOD_TYPE.LABELS, "main.xml", main, "inc/sub.yaml", subYaml,
                "inc/leaf.xml", xml(xmlChangeSet("l", "")), "all/a.xml", xml(xmlChangeSet("a", " labels=\"old\""))));
        // The included YAML changeset had no labels, so the rewriter inserts the two-space form
        // just before "changes".
        assertTrue(Files.readString(dir.resolve("inc/sub.yaml")).contains("      labels:  \"new\"\n      changes:"));
        // leaf.xml is included relative to sub.yaml, so it resolves inside inc/ and is rewritten
        // there.
        assertEquals(xml(xmlChangeSet("l", " labels=\"new\"")), Files.readString(dir.resolve("inc/leaf.xml")));
        // A file found by includeAll has its existing "old" label replaced on disk.
        assertEquals(xml(xmlChangeSet("a", " labels=\"new\"")), Files.readString(dir.resolve("all/a.xml")));
    }
}
