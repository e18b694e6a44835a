package core.traction.sdk.event;

import core.traction.journal.atom.User_;

/**
 * An extra confirmation check that must be met for the listener to be
 * run on behalf of a given user.
 */
public interface NotifyConfirmationCheck {
	
	/**
	 * @param user User to use when checking whether the event should fire,
	 * cannot be <code>null</code>
	 * @return <code>true</code> if the listener should fire for the given user,
	 * <code>false</code> otherwise
	 */
	public boolean shouldFireForUser(User_ user);
}
