/*
 * Exposes one stage's global args map as a Liquibase configuration source. It ranks above
 * command-line values and accepts keys both with and without the "liquibase." prefix.
 */
package com.dradedex.liquibase.ext.flow.provider;

import java.util.Map;

import liquibase.configuration.AbstractMapConfigurationValueProvider;

/**
 * Provides a stage's globalArgs as Liquibase settings while the stage runs. Keys may be written
 * with or without the "liquibase." prefix, in camelCase or kebab-case.
 */
public class StageGlobalArgsValueProvider extends AbstractMapConfigurationValueProvider {
    private final Map<String, Object> globalArgs;

    public StageGlobalArgsValueProvider(Map<String, Object> globalArgs) {
        this.globalArgs = globalArgs;
    }

    /**
     * Above the command line's arguments (250), so a stage's values win over them.
     */
    @Override
    public int getPrecedence() {
        return 300;
    }

    @Override
    protected Map<?, ?> getMap() {
        // The map is returned as it was given, so any later change to the stage's map shows
        // through here.
        return globalArgs;
    }

    @Override
    protected String getSourceDescription() {
        return "Flow stage global args";
    }

    @Override
    protected boolean keyMatches(String wantedKey, String storedKey) {
        // The wanted key is tried first as it is, then with a leading "liquibase." removed. For
        // example, a request for "liquibase.databaseChangelogTableName" fails the first try
        // against a stored "database-changelog-table-name" and is then compared as
        // "databaseChangelogTableName". The anchored regex strips the prefix only at the start.
        return super.keyMatches(wantedKey, storedKey)
                || super.keyMatches(wantedKey.replaceFirst("^liquibase\\.", ""), storedKey);
    }
}
