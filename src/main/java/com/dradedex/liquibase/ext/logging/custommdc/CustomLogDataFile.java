/*
 * Resolves the custom log data file named by the CUSTOM_LOG_DATA_FILE setting and parses it as
 * YAML. The resolved resource and the parsed contents are each held in a Cache. The contents cache
 * reads through the resource cache, and clearCache resets both, so the next access resolves and
 * parses again.
 */
package com.dradedex.liquibase.ext.logging.custommdc;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import liquibase.Scope;
import liquibase.configuration.ConfiguredValue;
import liquibase.exception.CommandValidationException;
import liquibase.logging.core.NoOpLogService;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;

public class CustomLogDataFile {
    /**
     * The path is resolved under a no-op log service, so the lookup writes no log output. A
     * missing file is an error only when the setting was given explicitly; with the default name
     * the resource may not exist, which callers check through exists(). Any failure is wrapped in
     * CommandValidationException.
     */
    private static final Cache<Resource> resource = new Cache<>(() -> {
        ConfiguredValue<String> fileName = ExtendedLiquibaseCommandLineConfiguration.CUSTOM_LOG_DATA_FILE.getCurrentConfiguredValue();
        PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);

        try {
            String value = fileName.getValue();
            Resource resource = Scope.child(Collections.singletonMap(Scope.Attr.logService.toString(), new NoOpLogService()), () -> pathHandlerFactory.getResource(value));
            if (!fileName.wasDefaultValueUsed() && !resource.exists()) {
                throw new FileNotFoundException(value + " not found.");
            }

            return resource;
        } catch (Exception e) {
            throw new CommandValidationException(e);
        }
    });

    private static final Cache<Map<String, Object>> fileContents = new Cache<>(() -> {
        CustomLogDataYaml customLogDataYaml = new CustomLogDataYaml();
        // Any exception from resolving the resource, such as the CommandValidationException for an
        // explicitly named missing file, propagates out of this get.
        try(InputStream inputStream = resource.get().openInputStream()) {
            return customLogDataYaml.load(inputStream);
        }
    });

    private CustomLogDataFile() { }

    public static Resource getResource() {
        return CustomLogDataFile.resource.get();
    }

    public static Map<String, Object> getFileContents() {
        return fileContents.get();
    }

    public static void clearCache() {
        resource.clearCache();
        fileContents.clearCache();
    }
}
