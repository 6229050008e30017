/*
 * Supplies the configured anonymous secret, read from com.lc.secret.anonymous, with an empty
 * default when unset.
 */
package com.lc.ibps.cloud.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 密钥设置：com.lc.secret.*
 */
@Component
public class SecrectConfig {
    @Value("${com.lc.secret.anonymous:}")
    private String anonymousSecretValue;

    public String getAnonymousSecretValue() {
        return anonymousSecretValue;
    }
}
