/*
 * Checks the order in which the caller's address is chosen. With all three sources present,
 * X-Forwarded-For wins and its first entry is taken. Without it, X-Real-IP is used, and with
 * neither header the remote socket address is used.
 */
package com.lc.ibps.cloud.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;

class RequestUtilTests {

    @Test
    void forwardedForFirstThenRealIpThenRemoteAddress() {
        InetSocketAddress remote = new InetSocketAddress("127.0.0.9", 5000);
        assertEquals("127.0.0.1", RequestUtil.getIpAddrByServerHttpRequest(MockServerHttpRequest.get("/")
                .header("X-Forwarded-For", "127.0.0.1, 127.0.0.2").header("X-Real-IP", "127.0.0.3")
                .remoteAddress(remote).build()));
        assertEquals("127.0.0.3", RequestUtil.getIpAddrByServerHttpRequest(MockServerHttpRequest.get("/")
                .header("X-Real-IP", "127.0.0.3").remoteAddress(remote).build()));
        assertEquals("127.0.0.9", RequestUtil.getIpAddrByServerHttpRequest(MockServerHttpRequest.get("/")
                .remoteAddress(remote).build()));
    }
}
