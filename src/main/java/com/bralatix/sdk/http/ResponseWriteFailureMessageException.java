/*
 * MessageException with four pass-through constructors for message and cause. It does not override
 * the status code, so the inherited getHttpResponseStatusCode decides the HTTP status.
 */
package com.bralatix.sdk.http;

import com.bralatix.sdk.MessageException;

public final class ResponseWriteFailureMessageException extends MessageException {

  private static final long serialVersionUID = 1298208282985904871L;

  public ResponseWriteFailureMessageException() {
    super();
  }

  public ResponseWriteFailureMessageException(String message) {
    super(message);
  }

  public ResponseWriteFailureMessageException(Throwable cause) {
    super(cause);
  }

  public ResponseWriteFailureMessageException(String message, Throwable cause) {
    super(message, cause);
  }

}
