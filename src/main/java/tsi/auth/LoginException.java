/*
 * A failed login that keeps the login that was tried and the message to show; handling it
 * redirects through the auth provider's login page with that message and the attempted username,
 * if there is one.
 */
package tsi.auth;

import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.HasMessage;

import java.io.IOException;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

public final class LoginException extends AuthException implements HasMessage
{
	private static final long serialVersionUID = -8573093442002261220L;

	private Login<?> login;
	private FormattedMessage message;

	public LoginException(Login<?> login, FormattedMessage message, Throwable cause)
	{
		super(cause);
		this.login = login;
		this.message = message;
	}

	public LoginException(Login<?> login, FormattedMessage message)
	{
		this.login = login;
		this.message = message;
	}

	@Override
	public final FormattedMessage getOriginalMessage()
	{
		return message;
	}

	@Override
	public final void saveMessage(GetPutProperty t)
	{
		// The message writes itself into the given property store, so it must be non-null by this
		// point.
		message.saveInstance(t);
	}

	@Override
	public final void sendRedirectImpl(TsiServletRequest req, TsiServletResponse resp) throws IOException
	{
		getAuthProvider().gotoLogin(req, resp, message, getUserAttempt());
	}

	private final String getUserAttempt()
	{
		// Both constructors accept a null login, which gives a null username here instead of
		// failing.
		return login == null ? null : login.getUsername();
	}
}
