/*
 * Builds a log4j2 configuration in code and installs it over whatever configuration is active. A
 * console appender and a file appender share one layout pattern, and the root logger at DEBUG
 * writes to both. The log directory is created before the configuration is built, because the file
 * appender writes into it.
 */
package com.solnetro.core.util.logUtils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Sets up log4j2 in code: everything at debug level goes to the console and to &lt;directory&gt;/&lt;name&gt;.log.
 */
public class LoggerConfigurationBuilder {
    /**
     * Timestamp to the millisecond, thread name, level padded to five characters, the last segment
     * of the logger name (%logger{1}), then the message and a line break.
     */
    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} [%t] %-5level %logger{1} - %msg%n";

    public static void generateAndInitializeConfiguration(String directory, String name) throws IOException {
        if (directory == null) {
            // With no directory given, logs go under the user's home: name "app" gives
            // <home>/app/logs, and the file is then <home>/app/logs/app.log.
            directory = System.getProperty("user.home") + File.separator + name + File.separator + "logs";
        }
        // createDirectories also creates missing parents, does nothing when the directory already
        // exists, and throws IOException when it cannot create it.
        Files.createDirectories(Paths.get(directory));

        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.setConfigurationName(name);
        // The first argument is the appender name that the root logger refers to below; the second
        // is the plugin type.
        builder.add(builder.newAppender("Console", "Console")
                .add(builder.newLayout("PatternLayout").addAttribute("pattern", PATTERN)));
        builder.add(builder.newAppender("File", "File")
                .addAttribute("fileName", directory + File.separator + name + ".log")
                .add(builder.newLayout("PatternLayout").addAttribute("pattern", PATTERN)));
        builder.add(builder.newRootLogger(Level.DEBUG)
                .add(builder.newAppenderRef("Console"))
                .add(builder.newAppenderRef("File")));
        // reconfigure replaces the running configuration, so the new appenders apply from here on.
        Configurator.reconfigure(builder.build());
    }
}
