package com.lc.ibps.cloud.gateway.utils;

import com.lc.ibps.cloud.utils.RequestUtil;

import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

/**
 * 网关转发请求的请求头
 */
public class RouteUtil {
    public static final String ROUTE_HEADER = "X-Gateway-Route";

    /**
     * 将调用方地址放入转发请求的 X-Real-IP 头
     */
    public static void addHeaders(ServerHttpRequest request, String ip, ServerHttpRequest.Builder builder) {
        // A null address adds no header; the request argument is not read here.
        if (ip != null) {
            builder.header(RequestUtil.X_REAL_IP, ip);
        }
    }

    /**
     * 以匹配到的路由定义的 id 标记转发请求
     */
    public static void addRouteHeader(GatewayProperties properties, ServerWebExchange exchange,
            ServerHttpRequest.Builder builder) {
        // The gateway stores the matched route under this attribute; when it is absent, nothing is
        // added.
        Route route = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
        if (route == null) {
            return;
        }
        // Only routes declared in GatewayProperties are tagged: a matched route whose id equals no
        // definition's id gets no header. The value written is the definition id, which equals the
        // route id.
        properties.getRoutes().stream().filter(definition -> route.getId().equals(definition.getId()))
                .findFirst().ifPresent(definition -> builder.header(ROUTE_HEADER, definition.getId()));
    }
}
