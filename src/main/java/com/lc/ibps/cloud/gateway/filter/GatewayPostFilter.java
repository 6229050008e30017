/*
 * Global filter at the lowest precedence that stops the per-path stopwatch started by
 * GatewayFilter and clears RequestLocal when ribbon proxying is on. Its work runs before it calls
 * chain.filter, so the time it prints covers the filters ahead of it rather than the downstream
 * response.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.utils.RequestUtil;

import org.apache.skywalking.apm.toolkit.trace.Trace;
import org.apache.skywalking.apm.toolkit.trace.TraceCrossThread;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@TraceCrossThread
public class GatewayPostFilter implements GlobalFilter, Ordered {
	
	private final static Logger logger = LoggerFactory.getLogger(GatewayPostFilter.class);
	
	private final static String OPT_NAME_PREIFX = "SpringCloudGateway/GatewayPostFilter";

	@Autowired
	@Lazy
	private ApplicationConfig applicationConfig;
	
	@Override
	@Trace(operationName = OPT_NAME_PREIFX + "/filter")
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		ServerHttpRequest request = exchange.getRequest();
		
		String ip = RequestUtil.getIpAddrByServerHttpRequest(request);
		String uri = request.getURI().getPath();
		
		//停止计时器计时，输出运行时间
		StopWatchUtil.stopAndPrint(StringUtil.build("gateway.filter.", uri));
		
		if (logger.isDebugEnabled()) {
			logger.debug("running gateway post filter.");
			logger.debug("request ip {}.", ip);
		}
		
		// The condition matches the one under which GatewayFilter sets RequestLocal.
		if(applicationConfig.isRibbonProxy()) {
			RequestLocal.remove();
		}
		return chain.filter(exchange);
	}
	
	/**
	 * The largest order value, so it runs after all the other global filters shown here.
	 */
	@Override
	public int getOrder() {
		// 谁最先执行filter谁的值越小, 越可以最先被执行
		return Ordered.LOWEST_PRECEDENCE;
	}
}
