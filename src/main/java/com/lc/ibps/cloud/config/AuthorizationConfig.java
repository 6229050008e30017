/*
 * Reads the authorization switches and a list of ant-style paths that skip the checks. Both
 * switches default to true when unset.
 */
package com.lc.ibps.cloud.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;

/**
 * 授权设置：com.lc.authorization.*
 */
@Component
public class AuthorizationConfig {
    private final AntPathMatcher matcher = new AntPathMatcher();

    @Value("${com.lc.authorization.enable:true}")
    private boolean enable;
    @Value("${com.lc.authorization.access-token-filter-enable:true}")
    private boolean accessTokenFilterEnable;
    @Value("${com.lc.authorization.ignore-urls:}")
    private String[] ignoreUrls;

    public boolean isEnable() {
        return enable;
    }

    public boolean isAccessTokenFilterEnable() {
        return accessTokenFilterEnable;
    }

    /**
     * 路径是否匹配任一忽略的 ant 风格地址
     */
    public boolean isIgnoreUrl(String uri) {
        // Patterns are tried in order, and the first match ends the loop with true.
        for (String pattern : ignoreUrls) {
            if (matcher.match(pattern.trim(), uri)) {
                return true;
            }
        }
        return false;
    }
}
