/*
 * Base for request DTOs such as OrderReqDTO, which inherit this tenant id field.
 */
package com.syrorex.common.base;

/**
 * 请求参数基类，带租户ID
 */
public class BaseReqDTO {
    private String tenantId;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
