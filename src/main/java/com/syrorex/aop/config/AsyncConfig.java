/*
 * Enables Spring's asynchronous method execution and registers a thread pool executor bean named
 * "logExecutor", sized from optional "log.*" environment properties, with built-in defaults used
 * otherwise.
 */
package com.syrorex.aop.config;

import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableAsync
public class AsyncConfig {

    @Autowired
    private Environment env;

    /**
     * 指定线程池 保存log
     */
    @Bean(name = "logExecutor")
    public Executor logExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        int corePoolSize = 10;
        // The default of 10 is replaced only when the key is defined; the same pattern applies to
        // the two settings below.
        if(env.containsProperty("log.corePoolSize")){
            corePoolSize = env.getProperty("log.corePoolSize",Integer.class);
        }
        executor.setCorePoolSize(corePoolSize);

        int maxPoolSize = 50;
        if(env.containsProperty("log.maxPoolSize")){
            maxPoolSize = env.getProperty("log.maxPoolSize",Integer.class);
        }
        executor.setMaxPoolSize(maxPoolSize);

        int queueCapacity = 100;
        if(env.containsProperty("log.queueCapacity")){
            queueCapacity = env.getProperty("log.queueCapacity",Integer.class);
        }
        // Extra threads beyond the core size start only after 100 tasks are queued, growing to 50;
        // further tasks are then rejected.
        executor.setQueueCapacity(queueCapacity);

        executor.setThreadNamePrefix("webLog-Async-");
        // Creates the underlying pool now so the returned executor accepts tasks immediately.
        executor.initialize();
        return executor;
    }
}
