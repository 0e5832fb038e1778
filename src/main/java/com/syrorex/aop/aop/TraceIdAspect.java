/*
 * Wraps every controller method under com.syrorex. It reads the current SkyWalking trace id, runs
 * the method, and returns its result, except that a ResponseEntity is replaced by a copy whose
 * headers also carry that id under traceId. Exceptions from the method propagate without any
 * header being added.
 */
package com.syrorex.aop.aop;

import org.apache.skywalking.apm.toolkit.trace.TraceContext;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

@Aspect
public class TraceIdAspect {
    private static final Logger log = LoggerFactory.getLogger(TraceIdAspect.class);

    @Around("execution(* com.syrorex..*Controller.*(..))")
    public Object addTraceId(ProceedingJoinPoint joinPoint) throws Throwable {
        // 获取当前调用链的 traceId
        String traceId = TraceContext.traceId();

        // 调用目标方法
        Object result = joinPoint.proceed();

        // 如果方法返回的是 ResponseEntity，则修改其 headers
        if (result instanceof ResponseEntity) {
            ResponseEntity<?> responseEntity = (ResponseEntity<?>) result;

            // 创建新的 HttpHeaders
            HttpHeaders headers = new HttpHeaders();
            // Headers of an existing ResponseEntity are read-only in Spring's HttpEntity, so they
            // are copied into a fresh, writable HttpHeaders first.
            headers.addAll(responseEntity.getHeaders());
            // add appends rather than replaces, so a traceId header already set by the controller
            // ends up with two values.
            headers.add("traceId", traceId);  // 在头部添加 traceId

            // 构建一个新的 ResponseEntity，包含原始的 body 和修改后的头部
            return new ResponseEntity<>(responseEntity.getBody(), headers, responseEntity.getStatusCode());
        }

        return result;
    }
}
