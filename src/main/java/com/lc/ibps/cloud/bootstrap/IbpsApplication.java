/*
 * Starts a Spring Boot application from the given primary class and arguments and returns the
 * running context.
 */
package com.lc.ibps.cloud.bootstrap;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 启动给定的 Spring 应用
 */
public class IbpsApplication {

    public static ConfigurableApplicationContext run(Class<?> applicationClass, String[] args) {
        return SpringApplication.run(applicationClass, args);
    }
}
