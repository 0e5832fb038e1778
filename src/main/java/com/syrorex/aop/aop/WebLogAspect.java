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
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 监控controller相关输入输出信息的切面
 */
@Aspect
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
        // Request attributes, the request's values and the traceId are bound to the calling thread
        // and the request is recycled once it completes, so they are read here, before the async
        // hop. Outside a web request the attributes are null.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // 记录下请求内容
        HttpServletRequest request = attributes.getRequest();
        String dataId = env.getProperty("nacos.config.data-id");
        long startTime = System.currentTimeMillis();
        String url = request.getRequestURL().toString();
        String traceId = TraceContext.traceId();
        String method = request.getMethod();
        String ip = request.getRemoteAddr();
        //异步打印！！
        CompletableFuture.runAsync(() -> {

            logger.info("========================================== Start ==========================================");

            logger.info("start time     : {}", startTime);

            // 打印 nacos 配置的 data-id
            logger.info("nacos.config.data-id            : {}", dataId);

            // 打印请求 URL
            logger.info("URL            : {}", url);

            //skywalking traceId
            logger.info("traceId        : {}", traceId);

            // 打印 HTTP method
            logger.info("HTTP Method    : {}", method);
            // 打印调用 controller 的全路径以及执行方法
            logger.info("Class Method   : {}.{}", joinPoint.getSignature().getDeclaringTypeName(), joinPoint.getSignature().getName());
            // 打印请求的 IP
            logger.info("IP             : {}", ip);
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
        Object result = request.getAttribute("result");
        long endTime = System.currentTimeMillis();
        CompletableFuture.runAsync(() -> {
            // 处理完请求，返回内容
            logger.info("返回  : {}", result);
            logger.info("end time       : {}", endTime);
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
        long endTime = System.currentTimeMillis();
        // These lines are logged on the logExecutor pool, so they may interleave with the Start and
        // End blocks.
        CompletableFuture.runAsync(() -> {
            logger.info("返回  : {}", result);
            logger.info("around end time   : {}", endTime);
            logger.info("耗时 : {} ms", endTime - startTime);
        }, logExecutor);
        return result;
    }
}
