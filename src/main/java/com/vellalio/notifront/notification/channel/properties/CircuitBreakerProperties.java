/*
 * Holds one channel's circuit-breaker settings and builds a Resilience4j CircuitBreaker from them.
 * All three fields must be set before create is called, because each is unboxed on its way into
 * the config builder and a null throws NullPointerException.
 */
package com.vellalio.notifront.notification.channel.properties;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Bound from channel.*.circuitbreaker. waitDurationInOpenState is in milliseconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CircuitBreakerProperties {
    private Float failureRateThreshold;
    private Integer slidingWindowSize;
    private Integer waitDurationInOpenState;

    public CircuitBreaker create(String name) {
        // Each call returns a new breaker with its own counts, so breakers from separate calls
        // share no state.
        return CircuitBreaker.of(name, CircuitBreakerConfig.custom()
            .failureRateThreshold(failureRateThreshold)
            .slidingWindowSize(slidingWindowSize)
            .waitDurationInOpenState(Duration.ofMillis(waitDurationInOpenState))
            .build());
    }
}
