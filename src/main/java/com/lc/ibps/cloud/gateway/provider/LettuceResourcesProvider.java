/*
 * Lists lettuce-ui page URLs for the gateway and its routed services. The handler puts the
 * gateway's own entry first, using the bare page path and the application name. It then adds one
 * entry for each distinct "route" metadata value among routes that have a host and are not on a ws
 * or wss scheme, each named after its host.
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
 * 列出网关自身及各路由服务的 lettuce-ui 页面地址
 */
@RestController
@ApiIgnore
@RequestMapping("/lettuce-monitor-resources")
public class LettuceResourcesProvider {
    private static final String LETTUCE_URL = "/lettuce-ui.html";

    @Autowired
    private RouteLocator routeLocator;
    @Value("${spring.application.name}")
    private String self;

    @RequestMapping
    public ResponseEntity<List<SwaggerResource>> lettuceResources() {
        return new ResponseEntity<>(get(), HttpStatus.OK);
    }

    private List<SwaggerResource> get() {
        List<SwaggerResource> resources = new ArrayList<>();
        Map<String, String> routeHosts = Maps.newLinkedHashMap();
        // No host is excluded here, so routes whose host equals this application's name are listed
        // too. Routes without "route" metadata are skipped, and for a repeated host the later
        // value overwrites the earlier one while the host keeps its first map position.
        routeLocator.getRoutes().filter(route -> route.getUri().getHost() != null)
                .filter(route -> !"ws".equals(route.getUri().getScheme()))
                .filter(route -> !"wss".equals(route.getUri().getScheme()))
                .subscribe(route -> {
                    Object routeObject = route.getMetadata().get("route");
                    if (Objects.nonNull(routeObject)) {
                        routeHosts.put(route.getUri().getHost(), routeObject.toString());
                    }
                });

        // 自身网关 lettuce-ui
        SwaggerResource gatewayResource = new SwaggerResource();
        // Unlike the route entries below, this path gets no prefix, and it is added before them,
        // so it is always the first element of the result.
        gatewayResource.setUrl(LETTUCE_URL);
        gatewayResource.setName(self);
        resources.add(gatewayResource);

        // 相同地址只保留一次
        Set<String> dealed = new HashSet<>();
        // Duplicate URLs are dropped in map order: hosts a and b both with metadata "/x" give one
        // "/x/lettuce-ui.html" entry, named a.
        routeHosts.keySet().forEach(instance -> {
            String uri = routeHosts.get(instance);
            String url = uri + LETTUCE_URL;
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
