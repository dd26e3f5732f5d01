/*
 * Offers structured JSON logging in place of the plain Java log service. When the log format is
 * JSON or JSON_PRETTY and a Pro license is valid, its priority is one above the parent's; in every
 * other case it returns -1 so another log service is chosen. getCustomFormatter gives a
 * StructuredLogFormatter only when licensed.
 */
package com.dradedex.liquibase.ext.logging.structured;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Formatter;

import liquibase.Scope;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.license.LicenseServiceUtils;
import liquibase.logging.LogFormat;
import liquibase.logging.core.JavaLogService;

public class StructuredLogService extends JavaLogService {

    private static final AtomicBoolean printedNoLicenseMessage = new AtomicBoolean(false);
    private static final Set<LogFormat> VALID_LOG_FORMATS = new HashSet<>(Arrays.asList(LogFormat.JSON, LogFormat.JSON_PRETTY));

    @Override
    public int getPriority() {
        LogFormat logFormat = null;
        // If reading the log format throws, the format stays null and the method falls through to
        // -1.
        try {
            logFormat = LiquibaseCommandLineConfiguration.LOG_FORMAT.getCurrentValue();
        } catch (Exception ignore) {}
        if (VALID_LOG_FORMATS.contains(logFormat)) {
            if (LicenseServiceUtils.isProLicenseValid()) {
                return super.getPriority() + 1;
            } else {
                // The license notice is sent at most once per class load, and only when the scope
                // holds REGISTERED_VALUE_PROVIDERS as true. Repeated priority queries therefore do
                // not repeat the notice.
                if (Scope.getCurrentScope().get("REGISTERED_VALUE_PROVIDERS", Boolean.FALSE) && !printedNoLicenseMessage.getAndSet(true)) {
                    Scope.getCurrentScope().getUI().sendMessage(
                                    "Liquibase structured logging requires a valid Liquibase Pro license. " +
                                            "Get a free license key at https://liquibase.com/trial. " +
                                            "Add liquibase.licenseKey=<yourKey> into your defaults file " +
                                            "or use --license-key=<yourKey> before your command in the CLI."
                    );
                }
                return -1;
            }
        } else {
            return -1;
        }
    }

    public Formatter getCustomFormatter() {
        // Returns null when no valid Pro license is present.
        return LicenseServiceUtils.isProLicenseValid() ? new StructuredLogFormatter() : null;
    }
}
