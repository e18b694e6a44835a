/*
 * Decides for each user whether an entry-event listener may fire: it fires only when that user's
 * security manager grants read access to the entry. Refusals are logged when event debugging is
 * on.
 */
package core.traction.sdk.event;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;

import tsi.sdk.CheckDraft;

final class EntryPermissionsCheck implements NotifyConfirmationCheck {
	private final String event;
	private final TractionId id;

	protected EntryPermissionsCheck(final String event, final TractionId id) {
		this.event = event;
		this.id = id;
	}

	/* (non-Javadoc)
	 * @see core.traction.sdk.event.NotifyConfirmationCheck#shouldFireForUser(core.traction.journal.atom.User_)
	 */
	@Override
	public final boolean shouldFireForUser(User_ context) {
		final boolean hasPermission = context.createSecurityManager().checkReadQ(this.id, CheckDraft.PERMISSION);
		// Checking enabled() first avoids building the log arguments, including the boxed user id,
		// when debugging is off.
		if (!hasPermission && Debug.event.enabled()) {
			Debug.event.println("Not firing listener for ", event, " as user ", context.getName(), " (",
					Integer.valueOf(context.getId()), "): not allowed to read ", id);
		}
		return hasPermission;
	}
}
