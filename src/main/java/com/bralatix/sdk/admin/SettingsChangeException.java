package com.bralatix.sdk.admin;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class SettingsChangeException extends AdminOperationException {

  private static final long serialVersionUID = 1736055295714073126L;

  public SettingsChangeException() { }

  public SettingsChangeException(String message) {
    super(message);
  }

  public SettingsChangeException(Throwable cause) {
    super(cause);
  }

  public SettingsChangeException(String message, Throwable cause) {
    super(message, cause);
  }

  public SettingsChangeException(String message, int severity) {
    super(message, severity);
  }

  /**
   * Keeps only the cause; the message and severity are ignored.
   */
  public SettingsChangeException(String message, Throwable cause, int severity) {
    super(cause);
  }

  public static final SettingsChangeException fromException(Throwable e) {
    // Searches e and its cause chain, so a wrapped SettingsChangeException is returned as it is.
    // Any other failure is wrapped around the root cause.
    SettingsChangeException found = ExceptionUtils.throwableOfType(e, SettingsChangeException.class);
    if(found != null) {
      return found;
    }
    Throwable rc = ExceptionUtils.getRootCause(e);
    if(rc != null && rc != e) {
      return fromException(rc);
    }
    return new SettingsChangeException(e);
  }

}
