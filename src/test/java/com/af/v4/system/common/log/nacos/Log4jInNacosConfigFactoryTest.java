/*
 * Boots the example application and checks the logging set-up through Log4j's live configuration:
 * a WARN root carrying the Console, RollingFileInfo and RollingFileError appenders, file names per
 * host under the configured path, and levels per package. The first test then writes lines at
 * several levels, stops the logger context and reads both files back. The second boots with no web
 * server and calls the factory's instantiation hook by hand, to show that set-up starts on the
 * reactive server factory's bean name and not on another bean's name.
 */
package com.af.v4.system.common.log.nacos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class Log4jInNacosConfigFactoryTest {
    /**
     * The exact appender names expected on the root once set-up has run; the whole set is
     * compared, so an extra or a missing appender fails.
     */
    static final Set<String> APPENDERS = Set.of("Console", "RollingFileInfo", "RollingFileError");

    /**
     * Port 0 lets Spring Boot pick a free port, and the nanoTime suffix gives each start its own
     * log directory, so no test reads files left by an earlier run.
     */
    static ConfigurableApplicationContext start(String... args) {
        return new SpringApplicationBuilder(Log4jInNacosApplication.class)
                .properties("server.port=0", "log4j.logFilePath=target/logs-" + System.nanoTime())
                .run(args);
    }

    /**
     * Looks the root logger up in the current Log4j context on each call, so it reflects the
     * configuration the latest start installed.
     */
    static LoggerConfig root() {
        return ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger();
    }

    @Test
    void servletStartSetsUpTheAppendersAndLevelsAndFillsTheFilesOnShutdown() throws IOException {
        String path;
        String host;
        try (ConfigurableApplicationContext context = start()) {
            path = context.getEnvironment().getProperty("log4j.logFilePath");
            host = context.getBean(Log4jInNacosConfigFactory.class).hostName;
            assertEquals(Level.WARN, root().getLevel());
            assertEquals(APPENDERS, root().getAppenders().keySet());
            assertEquals(path + "/log_" + host + ".log",
                    ((RollingRandomAccessFileAppender) root().getAppenders().get("RollingFileInfo")).getFileName());
            assertEquals(path + "/error_" + host + ".log",
                    ((RollingRandomAccessFileAppender) root().getAppenders().get("RollingFileError")).getFileName());
            assertEquals(Level.DEBUG, LogManager.getLogger("com.af").getLevel());
            assertEquals(Level.ERROR, LogManager.getLogger("org.springframework").getLevel());
            LogManager.getLogger("com.af.test").debug("af debug line");
            LogManager.getLogger("com.af.test").warn("af warn line");
            LogManager.getLogger("org.example").info("other info line");
            LogManager.getLogger("org.example").warn("other warn line");
        }
        // as the service's shutdown does
        ((LoggerContext) LogManager.getContext(false)).stop();
        // The files are read only after the context stop, which flushes and closes the buffered
        // random-access appenders.
        String info = Files.readString(Path.of(path, "log_" + host + ".log"));
        String error = Files.readString(Path.of(path, "error_" + host + ".log"));
        assertTrue(info.contains("af debug line") && info.contains("af warn line") && info.contains("other warn line"), info);
        // org.example has no level of its own, so its INFO line falls under the root's WARN and is
        // absent, while its WARN line gets through.
        assertFalse(info.contains("other info line"), info);
        assertTrue(error.contains("af warn line") && error.contains("other warn line"), error);
        assertFalse(error.contains("af debug line"), error);
    }

    @Test
    void reactiveWebServerFactoryTriggersTheSameSetUp() {
        try (ConfigurableApplicationContext context = start("--spring.main.web-application-type=none")) {
            Log4jInNacosConfigFactory factory = new Log4jInNacosConfigFactory(context.getBean(Log4jInNacosConfig.class));
            Set<String> before = root().getAppenders().keySet();
            factory.postProcessBeforeInstantiation(Object.class, "someOtherBean");
            assertEquals(before, root().getAppenders().keySet());
            factory.postProcessBeforeInstantiation(Object.class, "nettyReactiveWebServerFactory");
            assertEquals(APPENDERS, root().getAppenders().keySet());
            assertEquals(Level.WARN, root().getLevel());
        }
    }
}
