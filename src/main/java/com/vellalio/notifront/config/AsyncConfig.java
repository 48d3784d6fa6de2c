package com.vellalio.notifront.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The thread pool on which NotificationService records the result of each send.
 */
@Configuration
public class AsyncConfig {

    @Bean
    ExecutorService asyncExecutorService() {
        return Executors.newCachedThreadPool();
    }
}
