/*
 * Boot entry point for the starter tests. The com.syrorex.aop beans reach its context only through
 * auto-configuration, not component scanning.
 */
package com.syrorex.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用：扮演引入本starter的Spring Boot应用，只扫描自己的包
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
