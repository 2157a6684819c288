/*
 * Checks the rules that pick levels: the active profile, an explicit console level, and the
 * mapping from profile to environment. Each case that starts the application uses the shared start
 * helper and reads the installed Console threshold back from Log4j.
 */
package com.af.v4.system.common.log.nacos;

import static com.af.v4.system.common.log.nacos.Log4jInNacosConfigFactoryTest.root;
import static com.af.v4.system.common.log.nacos.Log4jInNacosConfigFactoryTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.af.v4.system.common.core.enums.EnvType;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.filter.Filterable;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

class Log4jInNacosRulesTest {
    /**
     * Assumes set-up gave the Console appender a ThresholdFilter; a filter of any other type makes
     * the cast throw.
     */
    private static Level consoleThreshold() {
        return ((ThresholdFilter) ((Filterable) root().getAppenders().get("Console")).getFilter()).getLevel();
    }

    @Test
    void prodProfileRaisesComAfAndConsoleToInfo() {
        // Under prod, both com.af and the console move from DEBUG to INFO, which matches the
        // environment fallback in getConsoleLevel.
        try (ConfigurableApplicationContext context = start("--spring.profiles.active=prod")) {
            assertEquals(Level.INFO, LogManager.getLogger("com.af").getLevel());
            assertEquals(Level.INFO, consoleThreshold());
        }
    }

    @Test
    void setConsoleLevelWinsOverTheEnvironment() {
        try (ConfigurableApplicationContext context = start("--log4j.consoleLevel=WARN")) {
            assertEquals(Level.WARN, consoleThreshold());
        }
    }

    @Test
    void unknownConsoleLevelFallsBackToError() {
        // LOUD is not a Log4j level name, so the threshold ends up at ERROR and not at the
        // environment's DEBUG.
        try (ConfigurableApplicationContext context = start("--log4j.consoleLevel=LOUD")) {
            assertEquals(Level.ERROR, consoleThreshold());
        }
    }

    @Test
    void envTypeMapsProdIgnoringCaseAndAnythingElseToDev() {
        assertEquals(EnvType.PROD, EnvType.toType("prod"));
        assertEquals(EnvType.PROD, EnvType.toType("PROD"));
        assertEquals(EnvType.DEV, EnvType.toType("test"));
        assertEquals(EnvType.DEV, EnvType.toType(""));
        assertEquals(EnvType.DEV, EnvType.toType(null));
    }
}
