/*
 * MessageException that maps to HTTP 412 Precondition Failed. Its four constructors pass message
 * and cause straight to MessageException. Only the status code is overridden, and both the class
 * and that method are final, so the status cannot be changed.
 */
package com.bralatix.sdk.http;

import com.bralatix.sdk.MessageException;

import javax.servlet.http.HttpServletResponse;

/**
 * This represents an HTTP 412 Precondition Failed response.
 */
public final class PreConditionFailedMessageException extends MessageException {

  private static final long serialVersionUID = 1184638498215095153L;

  public PreConditionFailedMessageException() {
    super();
  }

  public PreConditionFailedMessageException(String message) {
    super(message);
  }

  public PreConditionFailedMessageException(Throwable cause) {
    super(cause);
  }

  public PreConditionFailedMessageException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public final int getHttpResponseStatusCode() {
    return HttpServletResponse.SC_PRECONDITION_FAILED;
  }

}
