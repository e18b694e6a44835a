package tsi.auth;

import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * An exception that can be thrown from code (usually checkLogin) in the AuthProvider
 */
public abstract class AuthException extends TractionException {

  private static final long serialVersionUID = 321992367611109654L;

  /**
   * Get the current AuthProvider via {@link AuthProviderSet#getCurrentProvider()}
   */
  protected static final AuthProvider getAuthProvider() {
    // Resolved on each call, so a provider swapped by AuthProviderSet.init is picked up by
    // exceptions thrown afterwards.
    return AuthProviderSet.getCurrentProvider();
  }

  protected AuthException() {
    super();
  }

  protected AuthException( Throwable cause ) {
    super( cause );
  }

  /**
   * Calls {@link #allowRedirect(TsiServletRequest, TsiServletResponse)}
   * and if true, then calls {@link #actuallySendRedirect(TsiServletRequest, TsiServletResponse)}.
   * <p>
   * If allowRedirect is false, an instance of {@link ViewCompleteException}
   * is thrown instead.
   */
  public final void sendRedirect( TsiServletRequest req, TsiServletResponse res )
      throws java.io.IOException {
    // allowRedirect is final and returns true, so this branch always redirects and the
    // ViewCompleteException below is never reached today.
    if ( allowRedirect( req, res ) ) {
      actuallySendRedirect( req, res );
    }
    else {
      // Thrown instead of redirecting so the caller still stops normal view processing.
      throw new ViewCompleteException();
    }
  }

  /**
   * Actual implementation of sending a redirect appropriate to the exception.
   * 
   * @see {@link #allowRedirect(TsiServletRequest, TsiServletResponse)}
   * @see {@link #sendRedirect(TsiServletRequest, TsiServletResponse)}
   */
  public abstract void actuallySendRedirect( TsiServletRequest req, TsiServletResponse res )
      throws java.io.IOException;

  /**
   * Always returns true, so {@link #sendRedirect(TsiServletRequest, TsiServletResponse)}
   * always sends the redirect.
   * 
   * @see {@link #sendRedirect(TsiServletRequest, TsiServletResponse)}
   */
  public final boolean allowRedirect( TsiServletRequest req, TsiServletResponse res ) {
    return true;
  }

  /**
   * By default, this simply throws a {@link ViewCompleteException},
   * which aborts the subsequent view handling.
   * 
   * May be overridden to send an error message to the user, which can be either read-only, or allow log in. 
   * @param res
   * @throws IOException
   */
  public void sendErrorMessage( TsiServletResponse res ) throws IOException {
    // Aborting without writing anything leaves the response as it is; overriders that write an
    // error page should still end the view the same way.
    throw new ViewCompleteException();
  }

}
