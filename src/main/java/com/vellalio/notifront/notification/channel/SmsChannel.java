/*
 * Sends an SMS notification by posting its phone number, title and content to the configured URL's
 * /send/sms path, and returns the outcome as a CompletableFuture. The request runs under the
 * configured retry spec and then a circuit breaker named "sms" that is built in the constructor.
 * Any result code other than SUCCESS becomes an ExternalException, and errors are mapped to
 * internal or external exceptions before the future completes.
 */
package com.vellalio.notifront.notification.channel;

import com.vellalio.notifront.common.exception.ExternalException;
import com.vellalio.notifront.common.exception.InternalException;
import com.vellalio.notifront.common.exception.ServiceException;
import com.vellalio.notifront.notification.channel.properties.CircuitBreakerProperties;
import com.vellalio.notifront.notification.channel.properties.RetryProperties;
import com.vellalio.notifront.notification.model.NotificationType;
import com.vellalio.notifront.notification.model.SmsNotification;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.reactor.circuitbreaker.operator.CircuitBreakerOperator;

import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

@Slf4j
@Component
public class SmsChannel implements NotificationChannel<SmsNotification> {

    private final SmsChannel.Properties properties;
    private final WebClient webClient;
    private final CircuitBreaker circuitBreaker;

    public SmsChannel(Properties properties, WebClient webClient) {
        this.properties = properties;
        this.webClient = webClient;
        // Created once per bean, so every send shares this breaker's state.
        this.circuitBreaker = properties.getCircuitbreaker().create("sms");
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder(builderMethodName = "builder")
    @ConfigurationProperties("channel.sms")
    public static class Properties {

        private String url;
        private RetryProperties retry;
        private CircuitBreakerProperties circuitbreaker;
    }

    @Data
    @Builder
    public static class Request {

        private String phoneNumber;
        private String title;
        private String contents;
    }

    @Data
    public static class Response {

        /**
         * A null resultCode fails the equals check in checkResponse and counts as failure.
         */
        public static String SUCCESS = "SUCCESS";

        private String resultCode;
    }

    @Override
    public boolean isSupported(NotificationType type) {
        return type == NotificationType.SMS;
    }

    @Override
    public CompletableFuture<Void> send(SmsNotification notification) {
        return webClient.post()
            .uri(properties.getUrl() + "/send/sms")
            .bodyValue(Request.builder()
                .phoneNumber(notification.getPhoneNumber())
                .title(notification.getTitle())
                .contents(notification.getContent())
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

    private void checkResponse(SmsChannel.Response response) {
        if (!SmsChannel.Response.SUCCESS.equals(response.getResultCode())) {
            throw new ExternalException(String.format("Not success result(%s)", response.getResultCode()));
        }
    }

    /**
     * ServiceException instances pass through unchanged; for example a 404 becomes
     * InternalException, while a 503, a timeout or an open breaker becomes ExternalException.
     */
    private Throwable convertException(Throwable t) {
        if (t instanceof ServiceException) {
            return t;
        }
        if (t instanceof WebClientResponseException) {
            if (((WebClientResponseException) t).getStatusCode().is4xxClientError()) {
                return new InternalException(t);
            }
        }
        return new ExternalException(t);
    }
}
