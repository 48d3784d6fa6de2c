package com.vellalio.notifront.notification.channel.properties;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import reactor.util.retry.Retry;

/**
 * Bound from channel.*.retry. minBackoff is in milliseconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RetryProperties {
    private Integer maxAttempts;
    private Integer minBackoff;

    /**
     * Retries with exponential backoff. When the retries run out, the last error passes on as it
     * is, so the channels can still map it by its kind.
     */
    public Retry create() {
        return Retry.backoff(maxAttempts, Duration.ofMillis(minBackoff))
            .onRetryExhaustedThrow((spec, signal) -> signal.failure());
    }
}
