/*
 * Rebuilds the running Log4j configuration from the settings in Log4jInNacosConfig, triggered as a
 * Spring bean post-processor just before the servlet or reactive web server factory bean is
 * created. createConfiguration builds a console appender and two rolling file appenders, attaches
 * them to the root logger and to asynchronous loggers for chosen package prefixes, then applies
 * the change to live loggers. The appender list and reference array are instance state filled by
 * createConfiguration and read by addLoggerConfig, so loggers may only be added after the appender
 * loop has run.
 */
package com.af.v4.system.common.log.nacos;

import com.af.v4.system.common.core.enums.EnvType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.async.AsyncLoggerConfig;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessor;
import org.springframework.stereotype.Component;

@Component
public class Log4jInNacosConfigFactory implements InstantiationAwareBeanPostProcessor {
    /**
     * Supplies the layout pattern, log directory, per-environment console level and rolled-file
     * count.
     */
    private final Log4jInNacosConfig log4jInNacosConfig;
    private final List<Appender> appenderList = new ArrayList<>(3);
    /**
     * Filled slot by slot in the appender loop, in the same order as appenderList; every logger
     * built by addLoggerConfig shares this array, so it must be populated first.
     */
    private final AppenderRef[] appenderRefs = new AppenderRef[3];
    Configuration config;
    /**
     * Resolved once in the constructor and put into every log file name so files from different
     * hosts get distinct names; it becomes "unknown" when the local host cannot be resolved.
     */
    String hostName;
    @Value("${spring.profiles.active}")
    private String envType;

    public Log4jInNacosConfigFactory(Log4jInNacosConfig log4jInNacosConfig) {
        this.log4jInNacosConfig = log4jInNacosConfig;
        try {
            hostName = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException uhe) {
            hostName = "unknown";
        }
    }

    /**
     * Registers an asynchronous logger for a name prefix at the given level, writing to the
     * appenders currently referenced in appenderRefs.
     */
    private void addLoggerConfig(Configuration config, String name, Level level) {
        LoggerConfig loggerConfig = AsyncLoggerConfig.newAsyncBuilder()
                .withLoggerName(name)
                .withLevel(level)
                .withConfig(config)
                .withRefs(appenderRefs)
                .build();
        config.addLogger(name, loggerConfig);
    }

    public void createConfiguration() {
        // The live configuration is changed in place rather than replaced, so its other entries
        // stay as they are.
        final LoggerContext context = (LoggerContext) LogManager.getContext(false);
        config = context.getConfiguration();
        final PatternLayout layout = PatternLayout.newBuilder()
                .withCharset(StandardCharsets.UTF_8)
                .withPattern(log4jInNacosConfig.getPattern())
                .build();
        // The environment decides both the console threshold and the level of the com.af logger
        // below.
        EnvType envTypeEnum = EnvType.toType(this.envType);
        Appender consoleAppender = ConsoleAppender.newBuilder()
                .setName("Console")
                .setFilter(ThresholdFilter.createFilter(Level.getLevel(log4jInNacosConfig.getConsoleLevel(envTypeEnum)), null, null))
                .setLayout(layout)
                .build();

        // Example: with log path /data/logs and host h1, DEBUG-and-above events go to
        // /data/logs/log_h1.log and roll into /data/logs/dailyLog each hour, because the pattern's
        // finest unit is the hour and interval 1 with modulate aligns rollover to hour boundaries.
        RollingRandomAccessFileAppender infoAppender = RollingRandomAccessFileAppender.newBuilder()
                .setName("RollingFileInfo")
                .withFileName(log4jInNacosConfig.getLogFilePath() + "/log_" + hostName + ".log")
                .setImmediateFlush(false)
                .withFilePattern(log4jInNacosConfig.getLogFilePath() + "/dailyLog/log_" + hostName + "_%d{yyyy-MM-dd_HH}.log")
                .setFilter(ThresholdFilter.createFilter(Level.DEBUG, Filter.Result.ACCEPT, Filter.Result.DENY))
                .setLayout(layout)
                .withPolicy(TimeBasedTriggeringPolicy.newBuilder()
                        .withInterval(1)
                        .withModulate(true)
                        .build())
                .withStrategy(DefaultRolloverStrategy.newBuilder()
                        .withMax(log4jInNacosConfig.getMaxFileNum())
                        .build())
                .build();
        // Keeps only WARN and above; its file pattern ends at the day, so it rolls daily into
        // dailyError.
        RollingRandomAccessFileAppender errorAppender = RollingRandomAccessFileAppender.newBuilder()
                .setName("RollingFileError")
                .withFileName(log4jInNacosConfig.getLogFilePath() + "/error_" + hostName + ".log")
                .setImmediateFlush(false)
                .withFilePattern(log4jInNacosConfig.getLogFilePath() + "/dailyError/error_" + hostName + "_%d{yyyy-MM-dd}.log")
                .setFilter(ThresholdFilter.createFilter(Level.WARN, Filter.Result.ACCEPT, Filter.Result.DENY))
                .setLayout(layout)
                .withPolicy(TimeBasedTriggeringPolicy.newBuilder()
                        .withInterval(1)
                        .withModulate(true)
                        .build())
                .build();

        appenderList.add(consoleAppender);
        appenderList.add(infoAppender);
        appenderList.add(errorAppender);
        LoggerConfig rootConfig = config.getRootLogger();
        // Drops any existing root reference named Console before the new appender with that same
        // name is attached.
        rootConfig.removeAppender(consoleAppender.getName());
        // Root passes only WARN and above, so packages without their own logger below stay quiet.
        rootConfig.setLevel(Level.WARN);
        for (int i = 0; i < appenderList.size(); i++) {
            Appender appender = appenderList.get(i);
            // Each appender is started before it is referenced, so it can accept events once
            // updateLoggers activates the loggers.
            appender.start();
            appenderRefs[i] = AppenderRef.createAppenderRef(appender.getName(), null, null);
            config.addAppender(appender);
            rootConfig.addAppender(appender, null, null);
        }
        // Must follow the loop, because these loggers take appenderRefs; com.af gets INFO in
        // production and DEBUG elsewhere.
        addLoggerConfig(config, "com.af", envTypeEnum == EnvType.PROD ? Level.INFO : Level.DEBUG);
        addLoggerConfig(config, "org.springframework", Level.ERROR);
        addLoggerConfig(config, "com.microsoft.sqlserver", Level.ERROR);
        addLoggerConfig(config, "com.clickhouse", Level.ERROR);
        addLoggerConfig(config, "org.hibernate", Level.ERROR);
        // Makes existing loggers pick up the new configuration.
        context.updateLoggers();
    }

    @Override
    public Object postProcessBeforeInstantiation(Class<?> beanClass, String beanName) throws BeansException {
        // Web服务器工厂实例化前，根据nacos中的配置设置日志信息
        if (beanName.equals("tomcatServletWebServerFactory") || beanName.equals("nettyReactiveWebServerFactory")) {
            // Runs only for these two bean names; other beans pass through unchanged.
            createConfiguration();
        }
        // Returns the interface default, so Spring still instantiates the bean in the usual way.
        return InstantiationAwareBeanPostProcessor.super.postProcessBeforeInstantiation(beanClass, beanName);
    }
}
