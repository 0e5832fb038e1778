/*
 * Unchecked exception that carries a business return code next to its message, so handlers can
 * report both.
 */
package com.syrorex.common.exception;

/**
 * 业务异常，带返回码
 */
public class BizException extends RuntimeException {
    private final String code;

    public BizException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
