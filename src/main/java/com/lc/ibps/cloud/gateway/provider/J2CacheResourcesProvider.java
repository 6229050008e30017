/*
 * Lists the j2cache page URLs of routed services. The handler reads the gateway's current routes
 * and keeps those that have a host, whose host is neither this application's name nor the
 * configured oauth name, and whose scheme is not ws or wss. It maps each kept host to its "route"
 * metadata value. Each distinct metadata value, followed by "/j2cache.html", becomes one
 * SwaggerResource named after its host.
 */
package com.lc.ibps.cloud.gateway.provider;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;
import springfox.documentation.swagger.web.SwaggerResource;

/**
 * 列出各路由服务的 j2cache 页面地址（不含网关自身与认证服务）
 */
@RestController
@ApiIgnore
@RequestMapping("/j2cache-resources")
public class J2CacheResourcesProvider {
    /**
     * Suffix appended to each route's "route" metadata value to form the page address.
     */
    private static final String URL = "/j2cache.html";

    @Autowired
    private RouteLocator routeLocator;
    @Value("${spring.application.name}")
    private String self;
    @Value("${com.lc.oauth.name}")
    private String oauth;


    @RequestMapping
    public ResponseEntity<List<SwaggerResource>> j2cacheResources() {
        return new ResponseEntity<>(get(), HttpStatus.OK);
    }

    private List<SwaggerResource> get() {
        List<SwaggerResource> resources = new ArrayList<>();
        Map<String, String> routeHosts = Maps.newLinkedHashMap();
        // subscribe fills routeHosts, which the loop below reads. A route without "route" metadata
        // is dropped. A later route with the same host replaces the earlier value but keeps that
        // host's first position in the linked map.
        routeLocator.getRoutes().filter(route -> route.getUri().getHost() != null)
                .filter(route -> !self.equals(route.getUri().getHost()))
                .filter(route -> !oauth.equals(route.getUri().getHost()))
                .filter(route -> !"ws".equals(route.getUri().getScheme()))
                .filter(route -> !"wss".equals(route.getUri().getScheme()))
                .subscribe(route -> {
                    Object routeObject = route.getMetadata().get("route");
                    if (Objects.nonNull(routeObject)) {
                        routeHosts.put(route.getUri().getHost(), routeObject.toString());
                    }
                });

        // 相同地址只保留一次
        Set<String> dealed = new HashSet<>();
        // Hosts whose metadata values match produce the same URL, so only the first host in map
        // order is kept and names the entry: hosts a and b both mapping to "/x" yield one
        // "/x/j2cache.html" entry named a.
        routeHosts.keySet().forEach(instance -> {
            String uri = routeHosts.get(instance);
            String url = uri + URL;
            if (!dealed.contains(url)) {
                dealed.add(url);
                SwaggerResource swaggerResource = new SwaggerResource();
                swaggerResource.setUrl(url);
                swaggerResource.setName(instance);
                resources.add(swaggerResource);
            }
        });
        return resources;
    }
}
