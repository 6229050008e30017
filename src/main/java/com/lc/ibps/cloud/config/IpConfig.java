/*
 * Holds allow and block lists of caller addresses, each read from a comma-separated property, and
 * tests membership in either.
 */
package com.lc.ibps.cloud.config;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * IP 白名单与黑名单：com.lc.ip.allow、com.lc.ip.block，以逗号分隔
 */
@Component
public class IpConfig {
    @Value("${com.lc.ip.allow:}")
    private String[] allow;
    @Value("${com.lc.ip.block:}")
    private String[] block;

    public boolean isAllow(String ip) {
        // Matching is exact string equality, with no ranges or wildcards.
        return Arrays.asList(allow).contains(ip);
    }

    public boolean isBlock(String ip) {
        return Arrays.asList(block).contains(ip);
    }
}
