/*
 * Keeps the Spring Environment in a static field so that static code can ask whether the server
 * runs with SSL.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 运行环境信息，由 Spring 注入当前应用的 Environment
 */
@Component
public class EnvUtil implements EnvironmentAware {
    private static Environment environment;

    @Override
    public void setEnvironment(Environment env) {
        // Spring calls this when the bean is created; until then the static field is null.
        environment = env;
    }

    /**
     * 网关是否以 SSL 提供服务（server.ssl.enabled）
     */
    public static boolean isSsl() {
        // Before injection, or when the property is unset, the answer is false.
        return environment != null && environment.getProperty("server.ssl.enabled", Boolean.class, false);
    }
}
