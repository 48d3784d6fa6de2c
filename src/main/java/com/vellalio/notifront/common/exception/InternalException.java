/*
 * Unchecked exception that always carries the INTERNAL_ERROR result code, mirroring the four
 * base-class constructors.
 */
package com.vellalio.notifront.common.exception;

public class InternalException extends ServiceException{

  /**
   * The message falls back to "Internal error".
   */
  public InternalException() {
    super(ResultCode.INTERNAL_ERROR);
  }

  public InternalException(Throwable t) {
    super(ResultCode.INTERNAL_ERROR, t);
  }

  public InternalException(String message) {
    super(ResultCode.INTERNAL_ERROR, message);
  }

  public InternalException(String message, Throwable t) {
    super(ResultCode.INTERNAL_ERROR, message, t);
  }

}
