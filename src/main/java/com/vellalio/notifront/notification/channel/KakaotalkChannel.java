/*
 * Sends a Kakaotalk notification as an HTTP POST through a reactive WebClient and returns the
 * outcome as a CompletableFuture. Errors are mapped to InternalException for 4xx replies and
 * ExternalException otherwise, which the caller uses to choose a failure status.
 */
package com.vellalio.notifront.notification.channel;

import com.vellalio.notifront.common.exception.ExternalException;
import com.vellalio.notifront.common.exception.InternalException;
import com.vellalio.notifront.notification.channel.properties.CircuitBreakerProperties;
import com.vellalio.notifront.notification.channel.properties.RetryProperties;
import com.vellalio.notifront.notification.model.KakaotalkNotification;
import com.vellalio.notifront.notification.model.Notification;
import com.vellalio.notifront.notification.model.NotificationType;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.reactor.circuitbreaker.operator.CircuitBreakerOperator;

import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

@Slf4j
@Component
public class KakaotalkChannel implements NotificationChannel {
    private final Properties properties;
    private final WebClient webClient;
    /**
     * Built once per channel and shared by every send call, so failure counts build up across
     * notifications.
     */
    private final CircuitBreaker circuitBreaker;

    public KakaotalkChannel(Properties properties, WebClient webClient) {
        this.properties = properties;
        this.webClient = webClient;
        this.circuitBreaker = properties.getCircuitbreaker().create("kakaotalk");
    }

    /**
     * Bound from the channel.kakaotalk prefix; url gets "/send/kakaotalk" appended, and retry and
     * circuitbreaker are used without a null check, so both must be configured.
     */
    @ConfigurationProperties(value = "channel.kakaotalk")
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class Properties {
        private String url;
        private RetryProperties retry;
        private CircuitBreakerProperties circuitbreaker;
    }

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @Builder
    public static class Request {
        private String talkId;
        private String title;
        private String contents;
    }

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class Response {
        private ResultCode resultCode;
    }

    public enum ResultCode {
        SUCCESS,
        FAIL
    }

    @Override
    public boolean isSupported(NotificationType type) {
        return type == NotificationType.KAKAOTALK;
    }

    @Override
    public CompletableFuture<Void> send(Notification notification) {
        // Any other notification type fails at once with a thrown exception, not a failed future.
        if (!(notification instanceof KakaotalkNotification)) {
            throw new InternalException("Not supported notification");
        }

        KakaotalkNotification kakaotalk = (KakaotalkNotification) notification;
        // Retry sits inside the circuit breaker, so a request and its retries count as one breaker
        // call. The result code is checked after both, so a FAIL reply is neither retried nor
        // counted by the breaker, but its exception still passes through onErrorMap. then() drops
        // the body, so the future completes with null on success.
        return webClient.post()
            .uri(properties.getUrl() + "/send/kakaotalk")
            .bodyValue(Request.builder()
                .talkId(kakaotalk.getTalkId())
                .title(kakaotalk.getTitle())
                .contents(kakaotalk.getContent())
                .build())
            .retrieve()
            .bodyToMono(Response.class)
            .retryWhen(properties.getRetry().create())
            .transformDeferred(CircuitBreakerOperator.of(circuitBreaker))
            .doOnSuccess(this::checkResponse)
            .onErrorMap(this::convertException)
            .then()
            .toFuture();
    }

    private void checkResponse(Response response) {
        if (ResultCode.SUCCESS != response.getResultCode()) {
            throw new ExternalException("Not success result: " + response.getResultCode());
        }
    }

    // 4xx는 InternalException 으로, 나머지는 ExternalException 으로 전달한다.
    private Throwable convertException(Throwable t) {
        // For example, a 404 reply becomes InternalException, which NotificationService records as
        // FAIL_INT. A 503 reply or a call the open breaker rejects becomes ExternalException,
        // recorded as FAIL_EXT.
        if (t instanceof WebClientResponseException
            && ((WebClientResponseException) t).getStatusCode().is4xxClientError()) {
            return new InternalException(t);
        }

        return new ExternalException(t);
    }
}
