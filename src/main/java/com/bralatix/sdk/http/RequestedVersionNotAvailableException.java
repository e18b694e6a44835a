/*
 * JournalException subtype whose six constructors pass message, cause and an int flags value
 * straight to JournalException. It overrides nothing, so status and flag handling come entirely
 * from JournalException.
 */
package com.bralatix.sdk.http;

import com.bralatix.sdk.JournalException;

public final class RequestedVersionNotAvailableException extends JournalException {
  
  private static final long serialVersionUID = 8412724278912289217L;

  public RequestedVersionNotAvailableException() {
    super();
  }

  public RequestedVersionNotAvailableException(String message) {
    super(message);
  }

  public RequestedVersionNotAvailableException(Throwable cause) {
    super(cause);
  }

  public RequestedVersionNotAvailableException(String message, Throwable cause) {
    super(message, cause);
  }

  public RequestedVersionNotAvailableException(String message, int flags) {
    super(message, flags);
  }

  public RequestedVersionNotAvailableException(String message, Throwable cause, int flags) {
    super(message, cause, flags);
  }

}
