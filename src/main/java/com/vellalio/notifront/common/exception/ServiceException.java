/*
 * Abstract unchecked base that ties each subclass to a ResultCode, exposed through a getter. Its
 * message comes from the code's default, the cause or the caller.
 */
package com.vellalio.notifront.common.exception;

import lombok.Getter;

public abstract class ServiceException extends RuntimeException {

  @Getter
  private final ResultCode resultCode;

  public ServiceException(ResultCode resultCode) {
    super(resultCode.getDefaultMessage());
    this.resultCode = resultCode;
  }

  public ServiceException(ResultCode resultCode, Throwable t) {
    // The cause's message becomes this exception's message, so a null cause throws
    // NullPointerException here.
    super(t.getMessage(), t);
    this.resultCode = resultCode;
  }

  public ServiceException(ResultCode resultCode, String message) {
    super(message);
    this.resultCode = resultCode;
  }

  public ServiceException(ResultCode resultCode, String message, Throwable t) {
    super(message, t);
    this.resultCode = resultCode;
  }

}
