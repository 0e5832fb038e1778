/*
 * Enumerates platform return codes, each pairing a four-digit code string with a description,
 * which callers and tests read through getCode and getDesc.
 */
package com.syrorex.common;

/**
 * 平台返回码
 */
public enum PlatformCodeEnum {
    UNSUPPORT_REQUEST_MODE("9001", "不支持的请求方式"),
    VALIDATION_ERROR("9002", "参数校验失败"),
    SYS_ERROR("9999", "系统异常");

    private final String code;
    private final String desc;

    PlatformCodeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
