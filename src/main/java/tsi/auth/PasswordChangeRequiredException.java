package tsi.auth;

import core.traction.journal.atom.User_;

import java.io.IOException;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * <p>Thrown when a user must change their password before continuing.</p>
 *
 * <p>Handling it redirects to the <code>AuthProvider</code>'s change password page.</p>
 */
public final class PasswordChangeRequiredException extends AuthException
{
	private static final long serialVersionUID = -2411139027958417510L;

	/**
	 * Only the name is used for the redirect; the full user is kept for callers of getUser.
	 */
	private User_ user;

	public PasswordChangeRequiredException(User_ user)
	{
		this.user = user;
	}

	@Override
	public void sendRedirectImpl(TsiServletRequest req, TsiServletResponse resp) throws IOException
	{
		// The user must not be null, or the redirect fails with NullPointerException.
		getAuthProvider().gotoChangePassword(req, resp, user.getName());
	}

	public final User_ getUser()
	{
		return user;
	}
}
