/*
 * Keeps one request model per thread; whatever is set stays on that thread until remove is called
 * on the same thread.
 */
package com.lc.ibps.cloud.request;

/**
 * 按线程保存当前请求的信息
 */
public class RequestLocal {
    private static final ThreadLocal<RequestLocalModel> CURRENT = new ThreadLocal<>();

    public static void setCurrent(RequestLocalModel current) {
        CURRENT.set(current);
    }

    public static void remove() {
        CURRENT.remove();
    }
}
