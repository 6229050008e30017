/*
 * Registers the gateway's filters as Spring beans: a general filter, an address filter, a token
 * filter, a scheme filter and a post filter. Each bean method builds a new instance, and Spring
 * supplies the Environment to the general filter.
 */
package com.lc.ibps.cloud.gateway.config;

import com.lc.ibps.cloud.gateway.filter.AccessTokenFilter;
import com.lc.ibps.cloud.gateway.filter.GatewayFilter;
import com.lc.ibps.cloud.gateway.filter.GatewayPostFilter;
import com.lc.ibps.cloud.gateway.filter.IpFilter;
import com.lc.ibps.cloud.gateway.filter.SchemeFilter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * 注册网关全局过滤器
 */
@Configuration
public class GatewayFilterConfig {

    @Bean
    public GatewayFilter gatewayFilter(Environment env) {
        // Only this filter is given the Environment at construction; the other four are built
        // without arguments.
        return new GatewayFilter(env);
    }

    @Bean
    public IpFilter ipFilter() {
        return new IpFilter();
    }

    @Bean
    public AccessTokenFilter accessTokenFilter() {
        return new AccessTokenFilter();
    }

    @Bean
    public SchemeFilter schemeFilter() {
        return new SchemeFilter();
    }

    @Bean
    public GatewayPostFilter gatewayPostFilter() {
        return new GatewayPostFilter();
    }
}
