/*
 * Sends email notifications by posting an address, title and content to a remote service at the
 * configured base URL plus /send/email, and returns a future that completes when the call
 * finishes. A single circuit breaker, built at construction from the bound channel.email
 * properties, is shared by every send. Each send retries through the configured retry spec inside
 * that breaker. A reply counts only when its result code equals SUCCESS, and one mapping step
 * turns every failure into the project's exception types.
 */
package com.vellalio.notifront.notification.channel;

import com.vellalio.notifront.common.exception.ExternalException;
import com.vellalio.notifront.common.exception.InternalException;
import com.vellalio.notifront.common.exception.ServiceException;
import com.vellalio.notifront.notification.channel.properties.CircuitBreakerProperties;
import com.vellalio.notifront.notification.channel.properties.RetryProperties;
import com.vellalio.notifront.notification.model.EmailNotification;
import com.vellalio.notifront.notification.model.NotificationType;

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

import static java.lang.String.format;

/**
 * Request a notification for Email
 * Supports retry and circuit breaker
 * - {@link ServiceException} is passed as is
 * - 4xx Error -> {@link InternalException}
 * - Other error -> {@link ExternalException}
 */
@Slf4j
@Component
public class EmailChannel implements NotificationChannel<EmailNotification> {

    private final Properties properties;
    private final WebClient webClient;
    private final CircuitBreaker circuitBreaker;

    public EmailChannel(Properties properties, WebClient webClient) {
        this.properties = properties;
        this.webClient = webClient;
        // Created once here, so failures from all sends build up in the same breaker state, named
        // email.
        this.circuitBreaker = properties.getCircuitbreaker().create("email");
    }

    @Override
    public boolean isSupported(NotificationType type) {
        return NotificationType.EMAL == type;
    }

    /**
     * Retry sits inside the circuit breaker, so a whole run of retries counts as one call to the
     * breaker. The result-code check comes after both, so a non-SUCCESS reply is neither retried
     * nor recorded as a breaker failure. toFuture subscribes right away, and the future completes
     * with null on success.
     */
    @Override
    public CompletableFuture<Void> send(EmailNotification notification) {

        // build request
        Request request = Request.builder()
            .emailAddress(notification.getEmailAddress())
            .title(notification.getTitle())
            .contents(notification.getContent())
            .build();

        // send request
        return webClient.post().uri(properties.getUrl() + "/send/email")
            .bodyValue(request)
            .retrieve()
            .bodyToMono(Response.class)
            .retryWhen(properties.getRetry().create())
            .transformDeferred(CircuitBreakerOperator.of(circuitBreaker))
            .doOnSuccess(this::checkResponse)
            .onErrorMap(this::convertException)
            .then()
            .toFuture();
    }

    /**
     * Throwing inside doOnSuccess turns the success into an error signal, which then reaches
     * convertException.
     */
    private void checkResponse(Response response) {
        if (!Response.SUCCESS.equals(response.getResultCode())) {
            throw new ExternalException(format("Not success result(%s)", response.getResultCode()));
        }
    }

    /**
     * For example, a WebClientResponseException with status 404 becomes InternalException. A 503,
     * a connection error, or the breaker's rejection while open becomes ExternalException.
     */
    private Throwable convertException(Throwable t) {
        if (t instanceof ServiceException) {
            return t;
        }
        else if (t instanceof WebClientResponseException && ((WebClientResponseException)t).getStatusCode().is4xxClientError()) {
            return new InternalException(t);
        }
        else {
            return new ExternalException(t);
        }
    }

    /**
     * The url is a base that send appends /send/email to, so a trailing slash would produce a
     * double slash in the path.
     */
    @ConfigurationProperties("channel.email")
    @Data
    @AllArgsConstructor @NoArgsConstructor
    @Builder
    public static class Properties {
        private String url;
        private RetryProperties retry;
        private CircuitBreakerProperties circuitbreaker;
    }

    @Builder
    @Data
    public static class Request {
        /**
         * Filled from the notification's content field.
         */
        private String emailAddress;
        private String title;
        private String contents;
    }

    @Data
    public static class Response {
        /**
         * Only this exact, case-sensitive code passes, and a null result code fails the check.
         */
        public static String SUCCESS = "SUCCESS";

        private String resultCode;
    }
}
