/*
 * Before each method of any class under com.syrorex whose simple name ends in Controller, this
 * logs that request's requestId header, or a fixed message when the header is absent. Only logging
 * happens here; the request and the call go ahead unchanged.
 */
package com.syrorex.aop.aop;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered through META-INF/spring.factories, so unlike the aspects in AopAutoConfiguration,
 * no property switches it off.
 */
@Aspect
@Component
public class RequestIdAspect {
    private static final Logger log = LoggerFactory.getLogger(RequestIdAspect.class);

    
    /**
     * Spring injects a proxy that resolves to the request bound to the calling thread, so this one
     * singleton aspect reads the headers of each call's own request.
     */
    @Autowired
    private HttpServletRequest request;

    /**
     * Matches any return type, any name and any arguments in com.syrorex or its subpackages.
     */
    @Before("execution(* com.syrorex..*Controller.*(..))")
    public void logRequestId(JoinPoint joinPoint) {
        // getHeader returns null when the header is missing, while an empty value takes the first
        // branch and is logged as is.
        String requestId = request.getHeader("requestId");
        // 获取请求头中的 requestId
        if (requestId != null) {
            // 去掉换行符，防止伪造日志行
            log.info("RequestId: " + requestId.replaceAll("[\r\n]", "_"));
        } else {
            log.info("No RequestId found in headers.");
        }
    }
}
