/*
 * Order body read from JSON. Item must be non-blank, amount is limited only by the controller and
 * stays 0 when omitted, and tenantId is inherited from BaseReqDTO.
 */
package com.syrorex.example;

import com.syrorex.common.base.BaseReqDTO;

import javax.validation.constraints.NotBlank;

public class OrderReqDTO extends BaseReqDTO {
    @NotBlank(message = "商品名称不能为空")
    private String item;

    private int amount;

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
