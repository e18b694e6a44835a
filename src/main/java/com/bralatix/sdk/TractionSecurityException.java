package com.bralatix.sdk;

import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;

import java.io.IOException;

/**
 * These exceptions cause the user to be redirected.
 *
 * @see #sendRedirect(TractionRequest, TractionResponse)
 * @see #sendLoginPrompt(TractionSecurityException, Context)
 */
public abstract class TractionSecurityException extends TractionException {

  private static final long serialVersionUID = 8944884705720219199L;

  public static final void sendLoginPrompt(
          TractionSecurityException tse,
          Context context
  ) throws TractionRuntimeException {
    try {
      // bail may write to the response; an I/O failure while doing so is rethrown unchecked, so
      // callers need not declare IOException.
      tse.bail(context);
    } catch (IOException io) {
      throw new TractionRuntimeException(io);
    }
  }

  public TractionSecurityException() {
  }

  public TractionSecurityException(String message) {
    super(message);
  }

  public TractionSecurityException(Throwable cause) {
    super(cause);
  }

  public TractionSecurityException(
          String message,
          Throwable cause
  ) {
    super(message, cause);
  }

  public TractionSecurityException(
          String message,
          int flags
  ) {
    super(message, flags);
  }

  public TractionSecurityException(
          String message,
          Throwable cause,
          int flags
  ) {
    super(message, cause, flags);
  }

  /**
   * Perform a security action, such as a redirect, on the HTTP request.
   *
   * @param req The HTTP request.
   * @param res The HTTP response.
   * @throws IOException If writing the response failed.
   */
  public abstract void sendRedirect(
          TractionRequest req,
          TractionResponse res
  ) throws IOException;

  /**
   * Convenience method equivalent to {@code sendRedirect(context.getRequest(), context.getResponse())}.
   *
   * @param context The current context with the HTTP request and response.
   * @throws IOException If writing the response failed.
   * @see #sendRedirect(TractionRequest, TractionResponse)
   */
  public final void sendRedirect(Context context) throws IOException {
    sendRedirect(context.getRequest(), context.getResponse());
  }

  /**
   * Subclasses can override this to do more than redirect; by default it only redirects.
   */
  public void bail(TractionRequest req, TractionResponse res) throws IOException {
    sendRedirect(req, res);
  }

  public final void bail(Context context) throws IOException {
    bail(context.getRequest(), context.getResponse());
  }

  @Override
  public int getHttpResponseStatusCode() {
    // Every security exception reports 401 Unauthorized, whatever its flags are.
    return javax.servlet.http.HttpServletResponse.SC_UNAUTHORIZED;
  }
}
