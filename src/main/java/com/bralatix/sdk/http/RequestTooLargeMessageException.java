/*
 * MessageException that maps to HTTP 413 Request Entity Too Large. Its four constructors pass
 * message and cause straight to MessageException. Only the status code is overridden, and both the
 * class and that method are final, so the status cannot be changed.
 */
package com.bralatix.sdk.http;

import com.bralatix.sdk.MessageException;

import javax.servlet.http.HttpServletResponse;

/**
 * This represents an HTTP 413 Request Entity Too Large response.
 */
public final class RequestTooLargeMessageException extends MessageException {

  private static final long serialVersionUID = -6814650591845127105L;

  public RequestTooLargeMessageException() {
    super();
  }

  public RequestTooLargeMessageException(String message) {
    super(message);
  }

  public RequestTooLargeMessageException(Throwable cause) {
    super(cause);
  }

  public RequestTooLargeMessageException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public final int getHttpResponseStatusCode() {
    return HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE;
  }

}
