/*
 * Turns exceptions thrown from Spring MVC controllers into a BaseResponse body with flag false, a
 * return code and a message, always sent with HTTP status 200. Spring sends each exception to the
 * handler whose declared type is closest in its class hierarchy. BizException and
 * HttpMediaTypeNotAcceptableException therefore get their own handlers, and everything else falls
 * to the catch-all. The catch-all reports the first message of a bean-validation failure, and
 * otherwise a generic system error. Business and media-type errors are logged at warn, the rest at
 * error.
 */
package com.syrorex.aop.aop;

import com.syrorex.common.PlatformCodeEnum;
import com.syrorex.common.base.BaseResponse;
import com.syrorex.common.exception.BizException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

@ControllerAdvice
public class ControllerExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(ControllerExceptionHandler.class);

    @ExceptionHandler(value = BizException.class)
    @ResponseBody
    public ResponseEntity<BaseResponse> handleBizException(BizException e) {
        log.warn("Controller接口调用异常:", e);
        BaseResponse baseResponse = new BaseResponse();
        // The exception's own code and message go straight to the client, so whatever text a
        // BizException is built with appears in the response.
        baseResponse.setRetCode(e.getCode());
        baseResponse.setRetMsg(e.getMessage());
        baseResponse.setFlag(false);
        // The status is 200 even on failure, so callers must check flag or retCode rather than the
        // HTTP status.
        return ResponseEntity.ok(baseResponse);
    }

    @ExceptionHandler(value = HttpMediaTypeNotAcceptableException.class)
    @ResponseBody
    public ResponseEntity<BaseResponse> handleHttpMediaTypeNotAcceptableException(HttpMediaTypeNotAcceptableException e) {
        log.warn("Controller接口调用异常,不支持的媒体类型:", e);
        BaseResponse baseResponse = new BaseResponse();
        baseResponse.setRetCode(PlatformCodeEnum.UNSUPPORT_REQUEST_MODE.getCode());
        baseResponse.setRetMsg(PlatformCodeEnum.UNSUPPORT_REQUEST_MODE.getDesc());
        baseResponse.setFlag(false);
        return ResponseEntity.ok(baseResponse);
    }

    @ExceptionHandler(value = Exception.class)
    @ResponseBody
    public ResponseEntity<BaseResponse> handleException(Exception e) {
        log.error("Controller接口调用异常:", e);
        // Request-body validation failures reach this branch because no narrower handler is
        // declared for them.
        if (e instanceof MethodArgumentNotValidException) {
            MethodArgumentNotValidException paramExp = (MethodArgumentNotValidException) e;
            BaseResponse baseResponse = new BaseResponse();
            baseResponse.setRetCode(PlatformCodeEnum.VALIDATION_ERROR.getCode());
            // Only the first field error's default message, or the first global error's when no field
            // failed, goes back to the client; other errors are only in the log.
            BindingResult bindingResult = paramExp.getBindingResult();
            ObjectError error = bindingResult.hasFieldErrors() ? bindingResult.getFieldError()
                    : bindingResult.getGlobalError();
            baseResponse.setRetMsg(error.getDefaultMessage());
            baseResponse.setFlag(false);
            return ResponseEntity.ok(baseResponse);
        }
        // The message of any other exception stays in the log; the client sees only the fixed
        // SYS_ERROR code and description.
        BaseResponse baseResponse = new BaseResponse();
        baseResponse.setRetCode(PlatformCodeEnum.SYS_ERROR.getCode());
        baseResponse.setRetMsg(PlatformCodeEnum.SYS_ERROR.getDesc());
        baseResponse.setFlag(false);
        return ResponseEntity.ok(baseResponse);
    }
}
