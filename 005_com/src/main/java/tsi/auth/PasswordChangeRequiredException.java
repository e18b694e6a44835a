/*
 * Signals that a user must change their password; it keeps the given User_, and when the redirect
 * is sent it asks the auth provider to open the change-password page for that user's name.
 */
package tsi.auth;

import core.traction.journal.atom.User_;

import java.io.IOException;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

public final class PasswordChangeRequiredException extends AuthException {

	private static final long serialVersionUID = 1326185285955273394L;
	private User_ user;
	public PasswordChangeRequiredException (final User_ user) {
		this.user = user;
	}
	@Override public void actuallySendRedirect(final TsiServletRequest req, final TsiServletResponse res) throws IOException {
		getAuthProvider().gotoChangePassword(req, res, user.getName());
	}
	public final User_ getUser() {return this.user;}
}
