/*
 * Parses a custom log data YAML stream into a map. Liquibase's own loader options are used, and an
 * empty document becomes an empty map.
 */
package com.dradedex.liquibase.ext.logging.custommdc;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.parser.core.yaml.YamlParser;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Reads a custom log data file. An empty file gives an empty map.
 */
public class CustomLogDataYaml {
    /**
     * The base constructor builds only standard Java types such as maps, lists and scalars, never
     * arbitrary classes. The loader options come from Liquibase's YAML changelog parser, so the
     * same limits apply here.
     */
    private final Yaml yaml = new Yaml(new SafeConstructor(YamlParser.createLoaderOptions()));

    public Map<String, Object> load(InputStream inputStream) {
        Map<String, Object> contents = yaml.load(inputStream);
        // SnakeYAML returns null for an empty document. Replacing that with a new map lets callers
        // read keys without a null check.
        return contents == null ? new LinkedHashMap<>() : contents;
    }
}
