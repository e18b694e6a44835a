/*
 * Chooses the status text for the current Entry by its lock state, asking getMessage with a
 * property name and a fixed key for each state.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;

/**
 * Inserts a status message based on whether the entry is locked or not.
 *
 * @see EntryLockActions
 */

public class EntryLockStatusMessage extends EntryStatusMessage
{
	/**
	 * Property names handed to getMessage, each paired with a fixed entrycontrols_status key, one
	 * pair per lock state.
	 */
	private static final String PROP_NAME_MESSAGE_UNLOCKED = "message_unlocked";
	private static final String PROP_NAME_MESSAGE_LOCKED = 	 "message_locked";
	
	@Override
	protected final String getStatusMessage(Scope scope, Entry entry) {
		if (entry.isLocked())
			return getLockedMessage(entry);
		else
			return getUnlockedMessage(entry);
	}
	
	protected String getLockedMessage(final Entry entry) {
		return getMessage(entry, PROP_NAME_MESSAGE_LOCKED, 	"entrycontrols_status_locked");
	}
	protected String getUnlockedMessage(final Entry entry) {
		return getMessage(entry, PROP_NAME_MESSAGE_UNLOCKED, "entrycontrols_status_unlocked");
	}
}
