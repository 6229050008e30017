/*
 * First global filter in the chain. It starts a per-request stopwatch keyed by the request path,
 * records the client IP in RequestLocal when ribbon proxying is enabled, and forwards a mutated
 * request whose headers are added by RouteUtil. The stopwatch name "gateway.filter." plus path is
 * the key that GatewayPostFilter, AccessTokenFilter and IpFilter use to stop it, and the
 * RequestLocal entry is what they remove.
 */
package com.lc.ibps.cloud.gateway.filter;

import cn.hutool.core.lang.UUID;

import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.gateway.utils.RouteUtil;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.lc.ibps.cloud.utils.RequestUtil;

import javax.annotation.Resource;

import org.apache.skywalking.apm.toolkit.trace.Trace;
import org.apache.skywalking.apm.toolkit.trace.TraceCrossThread;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@TraceCrossThread
public class GatewayFilter implements GlobalFilter, Ordered {
	
	private final static Logger logger = LoggerFactory.getLogger(GatewayFilter.class);
	
	private final static String OPT_NAME_PREIFX = "SpringCloudGateway/GatewayFilter";
	
	@Autowired
	@Lazy
	private ApplicationConfig applicationConfig;
	
	/**
	 * The Environment argument is not stored.
	 */
	public GatewayFilter(Environment env) {
	}

	@Resource
	@Lazy
	private GatewayProperties properties;

	@Override
	@Trace(operationName = OPT_NAME_PREIFX + "/filter")
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		ServerHttpRequest request = exchange.getRequest();

		// 获取请求路径
		String uri = request.getURI().getPath();
		
		// 获取IP
		String ip = RequestUtil.getIpAddrByServerHttpRequest(request);
		
		if (logger.isDebugEnabled()) {
			logger.debug("running gateway filter.");
			logger.debug("request uri {}.", uri);
			logger.debug("request ip {}.", ip);
		}
		
		// A 32-character UUID without hyphens becomes the stopwatch id, while the path-based name
		// is the one other filters use to stop it.
		String uuid = UUID.fastUUID().toString(true);
		//启用计时器
		StopWatchUtil.initAndStart(
				uuid, 
				Level.DEBUG, 
				StringUtil.build("gateway.filter.", uri),
				uri);
		
		// RequestLocal is only filled under ribbon proxying, matching the condition under which
		// GatewayPostFilter removes it.
		if(applicationConfig.isRibbonProxy()) {
			RequestLocalModel current = new RequestLocalModel();
			current.setIp(ip);
			RequestLocal.setCurrent(current);
		}
		exchange.getResponse().setStatusCode(HttpStatus.OK);
		
		// Headers are added through the builder and a new exchange carrying the built request is
		// passed on. Later filters see these headers, while the original request object is left as
		// it was.
		ServerHttpRequest.Builder builder = exchange.getRequest().mutate();
		addRouter(exchange, request, ip, builder);
		ServerWebExchange build = exchange
				.mutate()
				.request(builder.build())
				.build();
		return chain.filter(build);
	}

	@Trace(operationName = OPT_NAME_PREIFX + "/addRouter")
	private void addRouter(ServerWebExchange exchange, ServerHttpRequest request, String ip, ServerHttpRequest.Builder builder) {
		// 网关请求设置请求头
		RouteUtil.addHeaders(request, ip, builder);
		// 增加路由头标记
		RouteUtil.addRouteHeader(properties, exchange, builder);
	}

	@Override
	public int getOrder() {
		// 谁最先执行filter谁的值越小, 越可以最先被执行
		return Ordered.HIGHEST_PRECEDENCE;
	}
}
