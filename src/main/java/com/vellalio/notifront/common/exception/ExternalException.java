/*
 * Unchecked exception that always carries the EXTERNAL_ERROR result code, mirroring the four
 * base-class constructors.
 */
package com.vellalio.notifront.common.exception;

public class ExternalException extends ServiceException{

  /**
   * The message falls back to "External error".
   */
  public ExternalException() {
    super(ResultCode.EXTERNAL_ERROR);
  }

  public ExternalException(Throwable t) {
    super(ResultCode.EXTERNAL_ERROR, t);
  }

  public ExternalException(String message) {
    super(ResultCode.EXTERNAL_ERROR, message);
  }

  public ExternalException(String message, Throwable t) {
    super(ResultCode.EXTERNAL_ERROR, message, t);
  }

}
