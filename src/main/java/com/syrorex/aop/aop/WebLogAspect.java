package com.syrorex.aop.aop;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.servlet.http.HttpServletRequest;

import org.apache.skywalking.apm.toolkit.trace.TraceContext;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 监控controller相关输入输出信息的切面
 */
@Aspect
@Component
public class WebLogAspect {

    @Autowired
    private Environment env;

    @Autowired
    @Qualifier("logExecutor")
    private Executor logExecutor;

    private static final Logger logger = LoggerFactory.getLogger(WebLogAspect.class);


    /**
     * Matches every public method of classes whose names end in Controller anywhere under
     * com.syrorex.
     */
    @Pointcut("execution(public * com.syrorex..*Controller.*(..))")
    public void webLog() {
    }

    @Before("webLog()")
    public void doBefore(JoinPoint joinPoint) throws Throwable {
        // Request attributes are bound to the calling thread, so they are fetched here, before the
        // async hop. Outside a web request this is null.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // 记录下请求内容
        HttpServletRequest request = attributes.getRequest();
        String requestId = request.getHeader("requestId");
        String dataId = env.getProperty("nacos.config.data-id");
        //异步打印！！
        CompletableFuture.runAsync(() -> {

            logger.info("========================================== Start ==========================================");

            // The timestamp is taken when the pooled task runs, not when the call arrived.
            logger.info("start time     : {}", System.currentTimeMillis());

            // 打印 nacos 配置的 data-id
            logger.info("nacos.config.data-id            : {}", dataId);

            // 打印请求 URL
            logger.info("URL            : {}", request.getRequestURL().toString());

            //skywalking traceId
            logger.info("traceId        : {}", TraceContext.traceId());

            // 打印 HTTP method
            logger.info("HTTP Method    : {}", request.getMethod());
            // 打印调用 controller 的全路径以及执行方法
            logger.info("Class Method   : {}.{}", joinPoint.getSignature().getDeclaringTypeName(), joinPoint.getSignature().getName());
            // 打印请求的 IP
            logger.info("IP             : {}", request.getRemoteAddr());
            // 打印请求入参
            logger.info("Request Args   : {}", Arrays.toString(joinPoint.getArgs()));

        }, logExecutor);
    }

    /**
     * Runs after both a normal return and a thrown exception.
     */
    @After("webLog()")
    public void doAfter() throws Throwable {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = attributes.getRequest();
        CompletableFuture.runAsync(() -> {
            // 处理完请求，返回内容
            logger.info("返回  : {}", request.getAttribute("result"));
            logger.info("end time       : {}", System.currentTimeMillis());
            logger.info("=========================================== End ===========================================");
        }, logExecutor);
    }

    /**
     * 环绕通知
     */
    @Around("webLog()")
    public Object doAround(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        long startTime = System.currentTimeMillis();
        logger.info("around start time : {}", startTime);
        // If the target throws, the exception propagates and no result or timing is logged.
        Object result = proceedingJoinPoint.proceed();
        // These lines are logged on the logExecutor pool, so they may interleave with the Start and
        // End blocks.
        CompletableFuture.runAsync(() -> {
            logger.info("返回  : {}", result);
            logger.info("around end time   : {}", System.currentTimeMillis());
            // Elapsed time is measured inside the task, so it includes any delay before the pool
            // runs it.
            logger.info("耗时 : {} ms", System.currentTimeMillis() - startTime);
        }, logExecutor);
        return result;
    }
}
