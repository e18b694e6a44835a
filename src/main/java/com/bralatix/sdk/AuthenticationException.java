package com.bralatix.sdk;

/**
 * Thrown when the current user must log in (again) or lacks the rights for an operation. The
 * implementation decides how the user is sent to log in; see
 * {@link #sendRedirect(com.bralatix.sdk.http.TractionRequest, com.bralatix.sdk.http.TractionResponse)}.
 */
public abstract class AuthenticationException extends TractionSecurityException {

  private static final long serialVersionUID = -3346150218452870376L;

  protected AuthenticationException() {
    super();
  }

  protected AuthenticationException(String message) {
    super(message);
  }

  protected AuthenticationException(Throwable cause) {
    super(cause);
  }

  protected AuthenticationException(String message, Throwable cause) {
    super(message, cause);
  }

  protected AuthenticationException(String message, int flags) {
    super(message, flags);
  }

  protected AuthenticationException(String message, Throwable cause, int flags) {
    super(message, cause, flags);
  }
}
