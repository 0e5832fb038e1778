/*
 * POST /orders rejects amounts above AMOUNT_LIMIT with BizException, and otherwise returns a
 * success BaseResponse describing the order, marked no-store so StarterTest can see both headers
 * together.
 */
package com.syrorex.example;

import com.syrorex.common.annotation.InjectTenantId;
import com.syrorex.common.base.BaseResponse;
import com.syrorex.common.base.IFWUser;
import com.syrorex.common.exception.BizException;

import javax.validation.Valid;

import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例接口：IFWUser从请求参数(tenantId, roleType)绑定，订单从JSON请求体读取
 */
@RestController
public class OrderController {
    static final int AMOUNT_LIMIT = 1000;

    /**
     * StarterTest expects order.getTenantId() here to hold the user's tenant for role type 1 and
     * the body's value for other role types.
     */
    @InjectTenantId
    @PostMapping("/orders")
    public ResponseEntity<BaseResponse> create(IFWUser user, @Valid @RequestBody OrderReqDTO order) {
        // Strictly greater: an amount of exactly 1000 passes, while 1001 throws.
        if (order.getAmount() > AMOUNT_LIMIT) {
            throw new BizException("ORDER_001", "订单金额超过限额" + AMOUNT_LIMIT);
        }
        BaseResponse response = new BaseResponse();
        response.setFlag(true);
        response.setRetMsg("tenant " + order.getTenantId() + " ordered " + order.getAmount() + " x "
                + order.getItem());
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(response);
    }
}
