/*
 * Outcome codes, each pairing a four-digit string code, a default message and an HTTP status, with
 * Lombok generating the getters and the constructor.
 */
package com.vellalio.notifront.common.exception;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.http.HttpStatus;

@Getter
@AllArgsConstructor
public enum ResultCode {

  OK("0000", "Success", HttpStatus.OK),
  INVALID_PARAMETER("1001", "Invalid parameter", HttpStatus.BAD_REQUEST),
  /**
   * Codes beginning with 5 map to HTTP 500, while 1001 maps to 400.
   */
  DATABASE_ERROR("5001", "Database error", HttpStatus.INTERNAL_SERVER_ERROR),
  INTERNAL_ERROR("5010", "Internal error", HttpStatus.INTERNAL_SERVER_ERROR),
  EXTERNAL_ERROR("5011", "External error", HttpStatus.INTERNAL_SERVER_ERROR)
  ;

  private final String code;
  private final String defaultMessage;
  private final HttpStatus httpStatus;

}
