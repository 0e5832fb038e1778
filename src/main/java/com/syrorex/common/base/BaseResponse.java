/*
 * Uniform response body, where flag marks success or failure and retCode and retMsg carry the code
 * and text. OrderController sets flag true on success, and the tests expect flag false on errors.
 */
package com.syrorex.common.base;

/**
 * 接口统一返回体
 */
public class BaseResponse {
    private String retCode;
    private String retMsg;
    private boolean flag;

    public String getRetCode() {
        return retCode;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }

    public void setRetMsg(String retMsg) {
        this.retMsg = retMsg;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
