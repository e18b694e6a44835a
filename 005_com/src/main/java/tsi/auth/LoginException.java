/*
 * Reports a failed login together with a message for the user; redirecting for it sends the
 * browser to the current provider's login page with that message and the username that was
 * attempted. The message is also exposed through HasMessage, and saveMessage writes it into a
 * property store.
 */
package tsi.auth;

import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.HasMessage;

import java.io.IOException;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * A system exception based on a problem with logging in from the Login - causes
 * a redirect to the login page with a message for the problem.
 * 
 */
public final class LoginException extends AuthException implements HasMessage {

  private static final long serialVersionUID = 4296902956516738099L;

  private Login<?> login;
  private FormattedMessage message;

  public LoginException( Login<?> login, FormattedMessage message,
      Throwable cause ) {
    super( cause );
    this.login = login;
    this.message = message;
  }

  public LoginException( Login<?> login, FormattedMessage message ) {
    super();
    this.login = login;
    this.message = message;
  }

  @Override
  public final FormattedMessage getOriginalMessage() {
    return this.message;
  }

  @Override
  public final void saveMessage( GetPutProperty saveTo ) {
    this.message.saveInstance( saveTo );
  }

  @Override
  public final void actuallySendRedirect( TsiServletRequest req, TsiServletResponse res )
      throws IOException {
    getAuthProvider().gotoLogin( req, res, this.message, getUserAttempt() );
  }

  private final String getUserAttempt() {
    // Neither constructor checks the login, so a null login is accepted and passes a null username
    // to gotoLogin.
    if ( this.login == null ) {
      return null;
    }
    return this.login.getUsername();
  }

}
