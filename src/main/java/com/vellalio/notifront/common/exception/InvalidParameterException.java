/*
 * Unchecked exception that always carries INVALID_PARAMETER, which ResultCode maps to HTTP 400 Bad
 * Request.
 */
package com.vellalio.notifront.common.exception;

public class InvalidParameterException extends ServiceException{

  public InvalidParameterException() {
    super(ResultCode.INVALID_PARAMETER);
  }

  /**
   * The cause must be non-null, because the base class reads its message.
   */
  public InvalidParameterException(Throwable t) {
    super(ResultCode.INVALID_PARAMETER, t);
  }

  public InvalidParameterException(String message) {
    super(ResultCode.INVALID_PARAMETER, message);
  }

  public InvalidParameterException(String message, Throwable t) {
    super(ResultCode.INVALID_PARAMETER, message, t);
  }

}
