package com.af.v4.system.common.log.nacos;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The example host: a Spring Boot application whose component scan finds the factory and its settings.
 */
@SpringBootApplication
public class Log4jInNacosApplication {
    /**
     * Both test classes start this application, so the factory and its settings must be in this
     * package or below it.
     */
    public static void main(String[] args) {
        SpringApplication.run(Log4jInNacosApplication.class, args);
    }
}
