/*
 * Carries the caller's address for the current request.
 */
package com.lc.ibps.cloud.request;

/**
 * 当前请求的信息
 */
public class RequestLocalModel {
    private String ip;

    public void setIp(String ip) {
        this.ip = ip;
    }
}
