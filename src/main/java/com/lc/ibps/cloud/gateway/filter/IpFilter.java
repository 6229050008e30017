/*
 * Global filter that rejects a client IP that is block-listed and not allow-listed. It answers 401
 * with a JSON APIResult carrying the ILLEGAL_IP state and logs a warning. Because the chain stops
 * on rejection, it stops the stopwatch and clears RequestLocal itself, which GatewayPostFilter
 * would otherwise do. Allowed requests pass on unchanged.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.IpConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.utils.RequestUtil;

import io.netty.buffer.ByteBufAllocator;

import java.nio.charset.StandardCharsets;

import org.apache.skywalking.apm.toolkit.trace.Trace;
import org.apache.skywalking.apm.toolkit.trace.TraceCrossThread;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.NettyDataBufferFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@TraceCrossThread
public class IpFilter implements GlobalFilter, Ordered {
	
	private final static Logger logger = LoggerFactory.getLogger(IpFilter.class);

	private final static String OPT_NAME_PREIFX = "SpringCloudGateway/IpFilter";
	
	@Autowired
	@Lazy
	private IpConfig ipConfig;

	@Override
	@Trace(operationName = OPT_NAME_PREIFX + "/filter")
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		ServerHttpRequest request = exchange.getRequest();
		
		if (logger.isDebugEnabled()) {
			logger.debug("running black filter.");
		}

		// 获取IP
		String ip = RequestUtil.getIpAddrByServerHttpRequest(request);
		//验证黑白名单
		if (isStop(ip)) {
			// 请求被拒绝
			// GatewayPostFilter 不再执行：在此停止计时器，清除当前请求
			StopWatchUtil.stopAndPrint(StringUtil.build("gateway.filter.", request.getURI().getPath()));
			RequestLocal.remove();
			exchange.getResponse().setStatusCode(HttpStatus.UNAUTHORIZED);
			APIResult<Object> result = new APIResult<Object>();
			result.setState(StateEnum.ILLEGAL_IP.getCode());
			result.setCause("IpAddr is forbidden!");
			logger.warn("IpAddr {} is forbidden!", ip);
			DataBuffer dataBuffer = dataBuffer(result.toString());
			Flux<DataBuffer> bodyFlux = Flux.just(dataBuffer);
			// Writing the body completes the response, and chain.filter is not called.
			return exchange.getResponse().writeWith(bodyFlux);
		}
		return chain.filter(exchange);
	}

	/**
	 * The allow list wins over the block list. An IP on both is let through, an IP on neither is
	 * let through, and only an IP that is blocked and not allowed is stopped.
	 */
	@Trace(operationName = OPT_NAME_PREIFX + "/isStop")
	private boolean isStop(String ip) {
		return (!ipConfig.isAllow(ip) && ipConfig.isBlock(ip));
	}

	/**
	 * Encodes the value as UTF-8 into a Netty buffer sized to the exact byte count.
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
		// Runs between GatewayFilter and AccessTokenFilter, so a blocked IP is refused before any
		// token check.
		return Ordered.HIGHEST_PRECEDENCE + 1;
	}
}
