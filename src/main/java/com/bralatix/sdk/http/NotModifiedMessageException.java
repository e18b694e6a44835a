/*
 * MessageException that maps to HTTP 304 Not Modified. Its four constructors pass message and
 * cause straight to MessageException. Only getHttpResponseStatusCode is overridden, and it is
 * final, like the class.
 */
package com.bralatix.sdk.http;

import com.bralatix.sdk.MessageException;

import javax.servlet.http.HttpServletResponse;

public final class NotModifiedMessageException extends MessageException {

  private static final long serialVersionUID = 1774434870282387516L;

  public NotModifiedMessageException() {
    super();
  }

  public NotModifiedMessageException(String message) {
    super(message);
  }

  public NotModifiedMessageException(Throwable cause) {
    super(cause);
  }

  public NotModifiedMessageException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public final int getHttpResponseStatusCode() {
    return HttpServletResponse.SC_NOT_MODIFIED;
  }

}
