/*
 * Signals a failure while creating a user, using the constructors of its admin-operation base.
 * fromException turns any throwable into this type, reusing an instance already in the cause
 * chain.
 */
package com.bralatix.sdk.admin;

/**
 * <p>
 * Thrown for an exception during user creation.
 * </p>
 */
public class UserCreationException
    extends AdminOperationException {

  private static final long serialVersionUID = -7358040946825806152L;

  public UserCreationException() { }

  public UserCreationException(String message) {
    super(message);
  }

  public UserCreationException(Throwable cause) {
    super(cause);
  }

  public UserCreationException(String message, Throwable cause) {
    super(message, cause);
  }

  public UserCreationException(String message, int severity) {
    super(message, severity);
  }

  /**
   * Keeps only the cause; the message and severity are ignored.
   */
  public UserCreationException(String message, Throwable cause, int severity) {
    super(cause);
  }

  public static final UserCreationException fromException(Throwable e) {
    if(e instanceof UserCreationException) {
      return (UserCreationException)e;
    }
    // Descends one getCause level per call; for example, a RuntimeException wrapping an
    // IOException returns a new exception wrapping the IOException. The input e must not be null.
    Throwable cause = e.getCause();
    if(cause != null) {
      return fromException(cause);
    }
    return new UserCreationException(e);
  }

}
