/*
 * Exposes the com.lc.application.ribbon-proxy flag, which is false when the property is unset.
 */
package com.lc.ibps.cloud.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 应用设置：com.lc.application.*
 */
@Component
public class ApplicationConfig {
    @Value("${com.lc.application.ribbon-proxy:false}")
    private boolean ribbonProxy;

    public boolean isRibbonProxy() {
        return ribbonProxy;
    }
}
