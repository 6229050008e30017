/*
 * Numeric state codes that refusal results carry, one for token failures and one for
 * caller-address failures.
 */
package com.lc.ibps.api.base.constants;

/**
 * 返回结果的状态码
 */
public enum StateEnum {
    ILLEGAL_TOKEN(6020101),
    ILLEGAL_IP(6020102);

    private final int code;

    StateEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
