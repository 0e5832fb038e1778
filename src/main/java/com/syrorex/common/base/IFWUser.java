/*
 * Carries the current user's tenant id and role type. In the example controller, Spring binds both
 * from request parameters of the same names.
 */
package com.syrorex.common.base;

/**
 * 当前登录用户
 */
public class IFWUser {
    private String tenantId;
    private String roleType;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getRoleType() {
        return roleType;
    }

    public void setRoleType(String roleType) {
        this.roleType = roleType;
    }
}
