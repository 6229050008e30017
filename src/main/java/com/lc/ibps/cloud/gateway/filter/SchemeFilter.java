/*
 * Global filter that rewrites the scheme of the resolved downstream URL to https or http according
 * to EnvUtil.isSsl. It also changes '+' in the raw query to %20. When enabled by configuration, it
 * counts requests per route and per query-free URL in a static table. It only acts when the
 * request URL attribute is already set, so its order must come after the filter that resolves the
 * route URL.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.google.common.collect.TreeBasedTable;
import com.lc.ibps.base.core.util.EnvUtil;

import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.skywalking.apm.toolkit.trace.Trace;
import org.apache.skywalking.apm.toolkit.trace.TraceCrossThread;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

@TraceCrossThread
public class SchemeFilter implements GlobalFilter, Ordered {
	
	private final static String OPT_NAME_PREIFX = "SpringCloudGateway/SchemeFilter";

	/**
	 * Read from com.lc.gateway.uri.record.enabled, default false, and it only controls the
	 * counting in recordUri.
	 */
	@Value("${com.lc.gateway.uri.record.enabled:false}")
	private boolean enabled;
	
	/**
	 * Rows are route ids, columns are URLs without their query, and values are hit counts. The
	 * field is public and static, so it is shared by all instances, and it is only changed inside
	 * a synchronized block on itself.
	 */
	public static final TreeBasedTable<String, String, AtomicLong> cacheUriRecord = TreeBasedTable.create();
	

    @Override
    public int getOrder() {
        // A fixed order of 10101, so it runs after filters with smaller order values, including
        // the ones that set the request URL attribute read below.
        return 10101;
    }

    @Override
    @Trace(operationName = OPT_NAME_PREIFX + "/filter")
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        URI uri = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);

        // With no resolved URL, the exchange continues untouched and nothing is counted.
        if (uri != null){
            uri = upgradeConnection(uri, EnvUtil.isSsl() ? "https" : "http");
            exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR, uri);
            recordUri(exchange, uri);
        }

        return chain.filter(exchange);
    }

    @Trace(operationName = OPT_NAME_PREIFX + "/recordUri")
	private void recordUri(ServerWebExchange exchange, URI uri) {
		if(enabled) {
            final Route route = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
            final String routeId = route.getId();
            final String fullUri = uri.toString();
            final int idx = fullUri.indexOf("?");
            String realUri = fullUri;
            if(idx > -1) {
            	realUri = fullUri.substring(0, idx);
            }
            
            // TreeBasedTable is not thread-safe, so the check and the insert run under the table's
            // lock. Without it, two first hits could each put a fresh count of 1.
            synchronized (cacheUriRecord) {
                if(cacheUriRecord.contains(routeId, realUri)) {
                	AtomicLong count = cacheUriRecord.get(routeId, realUri);
                	count.incrementAndGet();
                } else {
                	AtomicLong count = new AtomicLong(1);
                	cacheUriRecord.put(routeId, realUri, count);
                }
            }
		}
	}

	/**
     * To upgrade or downgrade the scheme.
     */
    @Trace(operationName = OPT_NAME_PREIFX + "/upgradeConnection")
    private URI upgradeConnection(URI original, String scheme) {
        // Keeps host, path and query and only swaps the scheme. build(true) treats the parts as
        // already encoded, so the %20 written here is not encoded a second time. For example,
        // "q=a+b" becomes "q=a%20b".
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUri(original).scheme(scheme);
        if (original.getRawQuery() != null){
            uriComponentsBuilder.replaceQuery(original.getRawQuery().replace("+", "%20"));
        }
        return uriComponentsBuilder.build(true).toUri();
    }
}
