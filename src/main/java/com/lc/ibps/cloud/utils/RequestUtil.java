/*
 * Works out the caller's address from forwarding headers, or else from the connection.
 */
package com.lc.ibps.cloud.utils;

import com.lc.ibps.base.core.util.string.StringUtil;

import java.net.InetSocketAddress;

import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;

public class RequestUtil {
    public static final String X_FORWARDED_FOR = "X-Forwarded-For";
    public static final String X_REAL_IP = "X-Real-IP";

    /**
     * 调用方地址：X-Forwarded-For 的第一项，其次 X-Real-IP，最后为连接的远端地址
     */
    public static String getIpAddrByServerHttpRequest(ServerHttpRequest request) {
        HttpHeaders headers = request.getHeaders();
        String forwardedFor = headers.getFirst(X_FORWARDED_FOR);
        if (StringUtil.isNotBlank(forwardedFor)) {
            return forwardedFor.split(",")[0].trim();
        }
        String realIp = headers.getFirst(X_REAL_IP);
        if (StringUtil.isNotBlank(realIp)) {
            // Reached only when X-Forwarded-For is absent or blank.
            return realIp.trim();
        }
        InetSocketAddress remote = request.getRemoteAddress();
        // With both headers blank and no remote address, the result is null.
        return remote == null ? null : remote.getAddress().getHostAddress();
    }
}
