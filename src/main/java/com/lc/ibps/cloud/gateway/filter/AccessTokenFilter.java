/*
 * Global gateway filter that lets a request through when authorization is off, the path is
 * ignored, the request is anonymous, or a non-blank access token is present. Otherwise it ends the
 * exchange with 401 and a JSON APIResult body carrying the ILLEGAL_TOKEN state. On rejection it
 * also stops the per-URI stopwatch and clears RequestLocal, work GatewayPostFilter would otherwise
 * do, because the chain stops here and that filter never runs. Its order places it after
 * GatewayFilter and IpFilter.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.config.SecrectConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.request.RequestLocal;

import io.netty.buffer.ByteBufAllocator;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.skywalking.apm.toolkit.trace.Trace;
import org.apache.skywalking.apm.toolkit.trace.TraceCrossThread;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.NettyDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * access_token访问过滤器，过滤掉不符合规口令的请求。
 */
@TraceCrossThread
public class AccessTokenFilter implements GlobalFilter, Ordered {
	
	private final static Logger logger = LoggerFactory.getLogger(AccessTokenFilter.class);
	
	private final static String OPT_NAME_PREIFX = "SpringCloudGateway/AccessTokenFilter";
	
	@Autowired
	@Lazy
	private AuthorizationConfig authorizationConfig;
	
	@Autowired
	@Lazy
	private SecrectConfig secrectConfig;
	
	@Autowired
	private Environment env;
	
	@Override
	@Trace(operationName = OPT_NAME_PREIFX + "/filter")
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		ServerHttpRequest request = exchange.getRequest();
		
		if (logger.isDebugEnabled()) {
			logger.debug("Running AccessTokenFilter.");
		}
		
		// 获取请求路径
		String uri = request.getURI().getPath();
		
		if (logger.isDebugEnabled()) {
			logger.debug("AccessTokenFilter uri is {}.", uri);
		}

		// Each header name maps to the JSON form of its value list, and the map is only used by
		// the debug log below.
		Map<String, String> headerMap = new HashMap<String, String>();
		createHeadMap(request, headerMap);
		// 全局拦截器启用\或者\不保护该url则放行
		// 或
		// 为匿名用户 且处于忽略状况
		if (logger.isDebugEnabled()) {
			logger.debug("AccessTokenFilter headers is {}.", JacksonUtil.toJsonString(headerMap));
			logger.debug("AccessTokenFilter paramters is {}.", JacksonUtil.toJsonString(request.getQueryParams()));
		}
		
		// The checks run in this order: the configuration bypass, then the anonymous check, then
		// token presence. The first that passes sets 200 and continues the chain.
		if(canNext(uri)) {
			exchange.getResponse().setStatusCode(HttpStatus.OK);
			return chain.filter(exchange);
		}
		
		String anonymousHeader = request.getHeaders().getFirst("X-Authorization-anonymous");
		if(isAnonymous(anonymousHeader)) {
			exchange.getResponse().setStatusCode(HttpStatus.OK);
			return chain.filter(exchange);
		}
		
		// Only presence is checked here. Any non-blank token found in the headers or the query
		// passes, and its value is not examined in this filter.
		String accessToken = createToken(request);
		if (null != accessToken) {
			exchange.getResponse().setStatusCode(HttpStatus.OK);
			return chain.filter(exchange);
		}
		// 返回错误信息
		// GatewayPostFilter 不再执行：在此停止计时器，清除当前请求
		StopWatchUtil.stopAndPrint(StringUtil.build("gateway.filter.", uri));
		RequestLocal.remove();
		exchange.getResponse().setStatusCode(HttpStatus.UNAUTHORIZED);
		APIResult<Object> result = new APIResult<Object>();
		result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
		result.setCause("access token is not correct!");
		// The body is the APIResult's toString output, sent as UTF-8 bytes.
		DataBuffer dataBuffer = dataBuffer(result.toString());
		Flux<DataBuffer> bodyFlux = Flux.just(dataBuffer);
		return exchange.getResponse().writeWith(bodyFlux);
	}

	/**
	 * Picks the token in this order: the X-Authorization-access_token header, then
	 * X-Authorization-access-token, then the access_token query parameter. Blank values fall
	 * through to the next source. For example, an empty underscore header with a hyphen header of
	 * "abc" returns "abc". If all three are blank, the result is null.
	 */
	@Trace(operationName = OPT_NAME_PREIFX + "/createToken")
	private String createToken(ServerHttpRequest request) {
		// 获取请求口令
		String accessTokenHeader = request.getHeaders().getFirst("X-Authorization-access_token");
		
		String accessTokenHeaderNormal = request.getHeaders().getFirst("X-Authorization-access-token");
		
		if(StringUtil.isBlank(accessTokenHeader)) {
			accessTokenHeader = accessTokenHeaderNormal;
		}
		
		String accessTokenParameter = request.getQueryParams().getFirst("access_token");
		
		if(StringUtil.isBlank(accessTokenHeader)) {
			if(StringUtil.isBlank(accessTokenParameter)) {
				accessTokenParameter = null;
			}
			accessTokenHeader = accessTokenParameter;
		}
		
		return accessTokenHeader;
	}

	/**
	 * True when the anonymous header is non-blank and equals the configured anonymous secret, or
	 * when com.lc.gateway.anonymous.enabled is true (the default is false). With that property on,
	 * every request passes this check whatever its header.
	 */
	@Trace(operationName = OPT_NAME_PREIFX + "/isAnonymous")
	private boolean isAnonymous(String anonymousHeader) {
		return (StringUtil.isNotBlank(anonymousHeader) && secrectConfig.getAnonymousSecretValue().equals(anonymousHeader))
				|| env.getProperty("com.lc.gateway.anonymous.enabled", Boolean.class, false);
	}

	/**
	 * True when authorization is disabled globally, when the access-token filter is disabled, or
	 * when the path is on the ignore list.
	 */
	@Trace(operationName = OPT_NAME_PREIFX + "/canNext")
	private boolean canNext(String uri) {
		return !authorizationConfig.isEnable() 
				|| !authorizationConfig.isAccessTokenFilterEnable()
				|| authorizationConfig.isIgnoreUrl(uri);
	}

	@Trace(operationName = OPT_NAME_PREIFX + "/createHeadMap")
	private void createHeadMap(ServerHttpRequest request, Map<String, String> headerMap) {
		HttpHeaders headers = request.getHeaders();
		Set<String> keys = headers.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String headerName = it.next();
			headerMap.put(headerName, JacksonUtil.toJsonString(headers.get(headerName)));
		}
	}

	/**
	 * The buffer is allocated to the exact UTF-8 byte length, so multi-byte characters are sized
	 * correctly.
	 */
	private DataBuffer dataBuffer(String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		NettyDataBufferFactory nettyDataBufferFactory = new NettyDataBufferFactory(ByteBufAllocator.DEFAULT);
		DataBuffer buffer = nettyDataBufferFactory.allocateBuffer(bytes.length);
		buffer.write(bytes);
		return buffer;
	}
	
	@Override
	public int getOrder() {
		// Runs after GatewayFilter (HIGHEST_PRECEDENCE) and IpFilter (one above it), so the
		// stopwatch and RequestLocal have already been set up when a rejection stops them.
		return Ordered.HIGHEST_PRECEDENCE + 2;
	}
}
