/*
 * Spring sends each ServiceException that escapes a controller to the one handler method here.
 * That method builds a Response with no data set and wraps it in a ResponseEntity.
 */
package com.vellalio.notifront.common.exception;

import com.vellalio.notifront.common.view.Response;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Answers a ServiceException with its ResultCode's HTTP status, code and the exception's message.
 */
@Slf4j
@RestControllerAdvice
public class ServiceExceptionHandler {

  @ExceptionHandler(ServiceException.class)
  public ResponseEntity<Response<Void>> handle(ServiceException e) {
    // Only the message is logged; the exception is not passed to the logger, so no stack trace is
    // written.
    log.warn("service exception: {}", e.getMessage());
    ResultCode resultCode = e.getResultCode();
    return ResponseEntity.status(resultCode.getHttpStatus())
        .body(Response.<Void>builder()
            .code(resultCode.getCode())
            .message(e.getMessage())
            .build());
  }

}
