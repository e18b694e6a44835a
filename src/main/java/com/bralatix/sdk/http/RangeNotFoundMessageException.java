/*
 * MessageException that maps to HTTP 416 Requested Range Not Satisfiable. Its four constructors
 * pass message and cause straight to MessageException. Only the status code is overridden, and
 * both the class and that method are final, so the status cannot be changed.
 */
package com.bralatix.sdk.http;

import com.bralatix.sdk.MessageException;

import javax.servlet.http.HttpServletResponse;

/**
 * This represents an HTTP 416 Requested Range Not Satisfiable response.
 */
public final class RangeNotFoundMessageException extends MessageException {

  private static final long serialVersionUID = 7502706648351320824L;

  public RangeNotFoundMessageException() {
    super();
  }

  public RangeNotFoundMessageException(String message) {
    super(message);
  }

  public RangeNotFoundMessageException(Throwable cause) {
    super(cause);
  }

  public RangeNotFoundMessageException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public final int getHttpResponseStatusCode() {
    return HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE;
  }

}
