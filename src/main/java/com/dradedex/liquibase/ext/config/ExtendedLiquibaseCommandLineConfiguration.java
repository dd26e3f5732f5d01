/*
 * Defines one setting, liquibase.customLogDataFile, which names a YAML file controlling what
 * structured log records leave out. As an AutoloadedConfigurations class, it is found by
 * Liquibase, which runs its static definition.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Settings this extension adds to the "liquibase" namespace. The CLI offers each as a global
 * argument, e.g. --custom-log-data-file.
 */
public class ExtendedLiquibaseCommandLineConfiguration implements AutoloadedConfigurations {

    public static final String DEFAULT_CUSTOM_LOG_DATA_FILE = "liquibase.customlogdata.yaml";

    public static final ConfigurationDefinition<String> CUSTOM_LOG_DATA_FILE;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase");

        // When the setting is not given, it falls back to DEFAULT_CUSTOM_LOG_DATA_FILE.
        CUSTOM_LOG_DATA_FILE = builder.define("customLogDataFile", String.class)
                .setDescription("Relative or fully qualified path to a YAML file that controls which elements structured (JSON) log records leave out.")
                .setDefaultValue(DEFAULT_CUSTOM_LOG_DATA_FILE)
                .build();
    }
}
