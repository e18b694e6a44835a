package com.bralatix.sdk;

import com.bralatix.sdk.http.HasResponseCode;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * <p>
 * Traction's base runtime exception class, with flags controlling how it is shown and reported.
 * </p>
 */
public class TractionRuntimeException extends RuntimeException implements HasResponseCode {

  private static final long serialVersionUID = 3862880775755968012L;

  /**
   * Convert a throwable to a TractionRuntimeException.
   *
   * @param e A thrown exception.
   * @return {@code e} unchanged if it is a TractionRuntimeException, otherwise the TractionRuntimeException
   * nearest the root of its cause chain, otherwise the conversion of its root cause if it has a
   * different one, otherwise a new TractionRuntimeException wrapping {@code e}.
   */
  public static final TractionRuntimeException fromException(
          Throwable e
  ) {
    // Already the right type, so it is passed back unchanged and not wrapped again.
    if (e instanceof TractionRuntimeException) {
      return (TractionRuntimeException) e;
    } else {
      // The TractionRuntimeException nearest the root of the cause chain is reused with its flags,
      // also when it has a cause of its own.
      Throwable[] chain = ExceptionUtils.getThrowables(e);
      for (int i = chain.length - 1; i > 0; i--) {
        if (chain[i] instanceof TractionRuntimeException) {
          return (TractionRuntimeException) chain[i];
        }
      }
      Throwable rootCause = ExceptionUtils.getRootCause(e);
      // With none in the chain, the root cause is converted instead of the outer wrapper.
      if (null != rootCause && rootCause != e) {
        return fromException(rootCause);
      } else {
        // anything else is wrapped as a generic error
        return new TractionRuntimeException(e);
      }
    }
  }

  private final int flags;

  public TractionRuntimeException() {
    super();
    this.flags = 0;
  }

  public TractionRuntimeException(String message) {
    super(message);
    this.flags = 0;
  }

  public TractionRuntimeException(Throwable cause) {
    super(cause);
    this.flags = 0;
  }

  public TractionRuntimeException(String message, Throwable cause) {
    this(message, cause, 0);
  }

  public TractionRuntimeException(String message, int flags) {
    super(message);
    this.flags = flags;
  }

  public TractionRuntimeException(
          String message,
          Throwable cause,
          int flags
  ) {
    super(message, cause);
    this.flags = flags;
  }

  /**
   * Retrieve whether this exception's text should be shown directly since it has a complete exception
   * text.
   *
   * @return {@code true} if neither a bug report link nor the exception name is shown (so both flags
   * are set)
   */
  public final boolean isFriendlyMessage() {
    // Bit 1 hides the bug report link and bit 2 hides the exception name; only when both bits are
    // set (flags & 3 == 3) is the message treated as friendly.
    return 3 == (flags & 3);
  }

  /**
   * @see #TractionRuntimeException(String, Throwable, int)
   * @return The flags used to render this exception.
   */
  public final int getFlags() {
    return flags;
  }

  @Override
  public int getHttpResponseStatusCode() {
    // An exception that asks for a bug report is treated as a server error (500); any other is
    // treated as a client error (400).
    if (this.showBugReportLink()) {
      return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    } else {
      return HttpServletResponse.SC_BAD_REQUEST;
    }
  }

  /**
   * @return Whether to report this exception.
   * @see #showBugReportLink()
   */
  @Override
  public final boolean shouldBeReported() {
    // Reporting follows the same bit as the bug report link, so setting flag 1 turns both off
    // together.
    return this.showBugReportLink();
  }

  /**
   * @return Whether to show a bug report link, that is whether flag 1 is not set.
   */
  public boolean showBugReportLink() {
    return 0 == (flags & 1);
  }

  /**
   * @return Whether to show the exception class name, that is whether flag 2 is not set.
   */
  public boolean showExceptionName() {
    return 0 == (flags & 2);
  }
}
