/*
 * Interface exposing a user, an invitation-present flag, a match flag and an error message.
 */
package tsi.admin;

import core.traction.journal.atom.User_;

public interface InvitationKeyMatcher {
	public User_ getUser();

	public boolean invitationPresent();

	public boolean matches();

	public String getErrorMessage();
}
