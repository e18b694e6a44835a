/*
 * MessageException with four pass-through constructors and no status override. Its HTTP status is
 * therefore whatever the inherited getHttpResponseStatusCode returns.
 */
package com.bralatix.sdk.http;

import com.bralatix.sdk.MessageException;

public final class RequestReadFailureMessageException extends MessageException {

  private static final long serialVersionUID = 2778570415283180910L;

  public RequestReadFailureMessageException() {
    super();
  }

  public RequestReadFailureMessageException(String message) {
    super(message);
  }

  public RequestReadFailureMessageException(Throwable cause) {
    super(cause);
  }

  public RequestReadFailureMessageException(String message, Throwable cause) {
    super(message, cause);
  }

}
