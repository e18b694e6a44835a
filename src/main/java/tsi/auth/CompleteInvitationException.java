/*
 * Carries the invited user from the point where the login is checked to the redirect step, where
 * the current auth provider sends the response to its invitation welcome page for that user.
 */
package tsi.auth;

import core.traction.journal.atom.User_;

import java.io.IOException;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * Thrown when an invited user must be sent to the invitation welcome page.
 */
public final class CompleteInvitationException extends AuthException
{
	private static final long serialVersionUID = -1693754045258629506L;

	private User_ invitedUser;

	public CompleteInvitationException(User_ invitedUser)
	{
		this.invitedUser = invitedUser;
	}

	@Override
	public final void sendRedirectImpl(TsiServletRequest req, TsiServletResponse resp) throws IOException
	{
		// The user given at construction is passed along unchanged and is not checked for null
		// here.
		getAuthProvider().gotoInvitationWelcomePage(req, resp, invitedUser);
	}

	public final User_ getInvitedUser()
	{
		return invitedUser;
	}
}
