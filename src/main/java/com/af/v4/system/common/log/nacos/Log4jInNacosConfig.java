package com.af.v4.system.common.log.nacos;

import com.af.v4.system.common.core.enums.EnvType;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The log settings, read from Spring's Environment (fed by the Nacos config client in deployment).
 */
@Component
public class Log4jInNacosConfig {
    @Value("${log4j.pattern:%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%t] %logger{36} - %msg%n}")
    private String pattern;
    /**
     * When empty, the console threshold follows the environment.
     */
    @Value("${log4j.consoleLevel:}")
    private String consoleLevel;
    @Value("${log4j.logFilePath:logs}")
    private String logFilePath;
    @Value("${log4j.maxFileNum:30}")
    private String maxFileNum;

    public String getPattern() {
        return pattern;
    }

    public String getConsoleLevel(EnvType envType) {
        // The empty default in the placeholder means a missing key yields an empty string, so
        // isEmpty needs no null check.
        if (!consoleLevel.isEmpty()) {
            return consoleLevel;
        }
        // PROD gets INFO, and every other environment gets DEBUG.
        return envType == EnvType.PROD ? "INFO" : "DEBUG";
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public String getMaxFileNum() {
        return maxFileNum;
    }
}
