/*
 * Loads only AopAutoConfiguration and AsyncConfig into a bare web context, without the example
 * application. One test reads the logExecutor pool's sizes, first with defaults and then with
 * log.* properties. The other confirms that all four starter beans exist by default, and that
 * setting each ifw.aop switch to false removes only the bean paired with it, leaving the other
 * three.
 */
package com.syrorex.aop;

import static org.assertj.core.api.Assertions.assertThat;

import com.syrorex.aop.aop.ControllerExceptionHandler;
import com.syrorex.aop.aop.InjectTenantIdAdvisor;
import com.syrorex.aop.aop.TraceIdAspect;
import com.syrorex.aop.aop.WebLogAspect;
import com.syrorex.aop.config.AopAutoConfiguration;
import com.syrorex.aop.config.AsyncConfig;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The log pool's sizes and the property switches of AopAutoConfiguration.
 */
class AutoConfigurationTest {

    /**
     * withPropertyValues returns a new runner, so properties given for one run never leak into
     * this shared instance or into later runs.
     */
    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(AopAutoConfiguration.class, AsyncConfig.class));

    @Test
    void logPoolSizesComeFromPropertiesWithDefaults() {
        runner.run(context -> assertPool(context, 10, 50, 100));
        runner.withPropertyValues("log.corePoolSize=2", "log.maxPoolSize=3", "log.queueCapacity=4")
                .run(context -> assertPool(context, 2, 3, 4));
    }

    private static void assertPool(ApplicationContext context, int core, int max, int queue) {
        ThreadPoolTaskExecutor executor = context.getBean("logExecutor", ThreadPoolTaskExecutor.class);
        ThreadPoolExecutor pool = executor.getThreadPoolExecutor();
        assertThat(pool.getCorePoolSize()).isEqualTo(core);
        assertThat(pool.getMaximumPoolSize()).isEqualTo(max);
        // remainingCapacity equals the configured capacity only while the queue is empty, which
        // holds because nothing is submitted to the pool in this test.
        assertThat(pool.getQueue().remainingCapacity()).isEqualTo(queue);
        assertThat(executor.getThreadNamePrefix()).isEqualTo("webLog-Async-");
    }

    @Test
    void eachSwitchSetToFalseRemovesOnlyItsBean() {
        Class<?>[] beans = {WebLogAspect.class, TraceIdAspect.class, InjectTenantIdAdvisor.class,
                ControllerExceptionHandler.class};
        // Index-aligned with beans: switches[i] is the property expected to control beans[i].
        String[] switches = {"ifw.aop.inject.response_webLog.enable",
                "ifw.aop.inject.response_traceId.enable", "ifw.aop.inject.tenant_id.enable",
                "ifw.aop.controller.exception.hanlde.enable"};
        runner.run(context -> {
            for (Class<?> bean : beans) {
                assertThat(context).hasSingleBean(bean);
            }
        });
        for (int i = 0; i < switches.length; i++) {
            // Copied into an effectively final local so the lambda below can capture it.
            int off = i;
            runner.withPropertyValues(switches[off] + "=false").run(context -> {
                for (int j = 0; j < beans.length; j++) {
                    // getBeansOfType lets the count be zero or one. For example, with off = 2
                    // (tenant_id), the expected counts across the four beans are 1, 1, 0, 1.
                    assertThat(context.getBeansOfType(beans[j])).hasSize(j == off ? 0 : 1);
                }
            });
        }
    }
}
