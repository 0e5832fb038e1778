/*
 * Declares four AOP beans, each behind its own property switch under ifw.aop. The full key is the
 * prefix plus .enable; for example, ifw.aop.inject.tenant_id.enable. Each bean is created when its
 * key is true or unset, and skipped for any other value. TraceIdAspect has no component
 * annotation, so this method is what turns it on or off.
 */
package com.syrorex.aop.config;

import com.syrorex.aop.aop.ControllerExceptionHandler;
import com.syrorex.aop.aop.InjectTenantIdAdvisor;
import com.syrorex.aop.aop.TraceIdAspect;
import com.syrorex.aop.aop.WebLogAspect;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AopAutoConfiguration {
    /**
     * Key ifw.aop.inject.response_webLog.enable; false drops the web logging aspect.
     */
    @ConditionalOnProperty(prefix = "ifw.aop.inject.response_webLog", value = "enable",
            havingValue = "true", matchIfMissing = true)
    @Bean
    public WebLogAspect WebLogAspect() {
        return new WebLogAspect();
    }

    /**
     * Key ifw.aop.inject.response_traceId.enable; false stops the traceId response header from
     * being added.
     */
    @ConditionalOnProperty(prefix = "ifw.aop.inject.response_traceId", value = "enable",
            havingValue = "true", matchIfMissing = true)
    @Bean
    public TraceIdAspect TraceIdAspect() {
        return new TraceIdAspect();
    }

    /**
     * Key ifw.aop.inject.tenant_id.enable controls the tenant id advisor the same way.
     */
    @ConditionalOnProperty(prefix = "ifw.aop.inject.tenant_id", value = "enable",
            havingValue = "true", matchIfMissing = true)
    @Bean
    public InjectTenantIdAdvisor injectTenantIdAdvisor() {
        return new InjectTenantIdAdvisor();
    }


    /**
     * The prefix is matched exactly as written, so the switch must use this spelling. An application
     * whose component scan already found the advice keeps that one.
     */
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "ifw.aop.controller.exception.hanlde", value = "enable",
            havingValue = "true", matchIfMissing = true)
    @Bean
    public ControllerExceptionHandler controllerExceptionHandler() {
        return new ControllerExceptionHandler();
    }


}
