package com.af.v4.system.common.log.nacos;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
    static final Set<String> APPENDERS = Set.of("Console", "RollingFileInfo", "RollingFileError");

    static ConfigurableApplicationContext start(String... args) {
        return new SpringApplicationBuilder(Log4jInNacosApplication.class)
                .properties("server.port=0", "log4j.logFilePath=target/logs-" + System.nanoTime())
                .run(args);
    }

    static LoggerConfig root() {
        return ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger();
    }

    @Test
    void servletStartSetsUpTheAppendersAndLevels() {
        try (ConfigurableApplicationContext context = start()) {
            String path = context.getEnvironment().getProperty("log4j.logFilePath");
            String host = context.getBean(Log4jInNacosConfigFactory.class).HOST_NAME;
            assertEquals(Level.WARN, root().getLevel());
            assertEquals(APPENDERS, root().getAppenders().keySet());
            assertEquals(path + "/log_" + host + ".log",
                    ((RollingRandomAccessFileAppender) root().getAppenders().get("RollingFileInfo")).getFileName());
            assertEquals(path + "/error_" + host + ".log",
                    ((RollingRandomAccessFileAppender) root().getAppenders().get("RollingFileError")).getFileName());
            assertEquals(Level.DEBUG, LogManager.getLogger("com.af").getLevel());
            assertEquals(Level.ERROR, LogManager.getLogger("org.springframework").getLevel());
        }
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
