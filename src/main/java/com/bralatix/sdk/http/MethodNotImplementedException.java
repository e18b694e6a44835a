/*
 * MessageException that maps to HTTP 501, thrown by the post, put and delete defaults of
 * ReadOnlyRequestHandler. Its four constructors pass straight through to MessageException, and
 * only the status code is overridden.
 */
package com.bralatix.sdk.http;

import com.bralatix.sdk.MessageException;

import javax.servlet.http.HttpServletResponse;

/**
 * This represents an HTTP 501 Not Implemented response.
 */
public final class MethodNotImplementedException extends MessageException {
  
  private static final long serialVersionUID = -6504440609300514762L;

  public MethodNotImplementedException() {
    super();
  }

  public MethodNotImplementedException(String message) {
    super(message);
  }

  public MethodNotImplementedException(Throwable cause) {
    super(cause);
  }

  public MethodNotImplementedException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public final int getHttpResponseStatusCode() {
    return HttpServletResponse.SC_NOT_IMPLEMENTED;
  }

}
