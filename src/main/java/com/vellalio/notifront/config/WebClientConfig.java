/*
 * Builds the application's WebClient on a pooled Reactor Netty client whose connect, response,
 * read and write waits each time out after 5 seconds. It also exposes a resilience4j circuit
 * breaker, taken from the registry, as a separate bean.
 */
package com.vellalio.notifront.config;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.netty.channel.ChannelOption;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;

/**
 * WebClient의 설정을 담당하는 Config 클래스입니다.
 * <p>
 * - WebClient에 대한 Timeout 설정과 circuit breaker 설정을 담당합니다. (resilience4j 사옹)
 */
@Configuration
public class WebClientConfig {

    @Bean
    WebClient webClient() {
        // The pool allows up to 1000 connections and closes a connection after 60 seconds idle or
        // 60 seconds of life, checking for such connections every 30 seconds; a caller waits at
        // most 5 seconds for a free connection, and -1 puts no cap on how many callers may wait.
        ConnectionProvider connectionProvider = ConnectionProvider.builder("WebClient-pool")
                .maxConnections(1_000)
                .maxIdleTime(Duration.ofSeconds(60))
                .maxLifeTime(Duration.ofSeconds(60))
                .pendingAcquireTimeout(Duration.ofMillis(5_000))
                .pendingAcquireMaxCount(-1)
                .evictInBackground(Duration.ofSeconds(30))
                .build();

        HttpClient httpClient = HttpClient.create(connectionProvider)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5_000)
                .responseTimeout(Duration.ofMillis(5_000))
                .doOnConnected(conn ->
                        conn.addHandlerLast(new ReadTimeoutHandler(5_000, TimeUnit.MILLISECONDS))
                                .addHandlerLast(new WriteTimeoutHandler(5_000, TimeUnit.MILLISECONDS)));

        return WebClient.builder()
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .build();

    }

    @Bean
    public CircuitBreaker circuitBreaker(CircuitBreakerRegistry circuitBreakerRegistry) {
        // Returns the breaker registered under this name, which the registry creates with its
        // configuration on first lookup.
        return circuitBreakerRegistry.circuitBreaker("webClientCircuitBreaker");
    }
}
