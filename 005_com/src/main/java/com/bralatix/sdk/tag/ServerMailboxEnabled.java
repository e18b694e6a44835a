package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>Returns true if the current journal mailboxes are enabled, false otherwise.
 *
 */
public final class ServerMailboxEnabled extends BooleanTag {
	
	/**
	 * Returns the current mailbox enabled status.
	 */
	public final boolean isTrue(Scope scope) {
		return scope.getContext().getJournal().getJournalProperties().getMailboxEnabled();
	}

}
