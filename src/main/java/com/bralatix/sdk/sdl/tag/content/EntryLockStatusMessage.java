/*
 * Status message tag that shows one of two messages for the current entry, chosen by whether it is
 * locked.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;

public class EntryLockStatusMessage extends EntryStatusMessage {

	/**
	 * Configuration property names for the two messages, each passed to getMessage together with a
	 * second, entrycontrols_status_* key.
	 */
	private static final String PROP_NAME_MESSAGE_UNLOCKED = "message_unlocked";
	private static final String PROP_NAME_MESSAGE_LOCKED   = "message_locked";

	public EntryLockStatusMessage(Configuration configuration) {
		super(configuration);
	}
	
	@Override
	protected final String getStatusMessage(Scope scope, Entry entry) {
		return entry.isLocked() ? getLockedMessage(entry) : getUnlockedMessage(entry);
	}

	/**
	 * Protected so subclasses can change the locked text, while getStatusMessage itself stays
	 * final.
	 */
	protected String getLockedMessage(Entry entry) {
		return getMessage(entry, PROP_NAME_MESSAGE_LOCKED, "entrycontrols_status_locked");
	}

	protected String getUnlockedMessage(Entry entry) {
		return getMessage(entry, PROP_NAME_MESSAGE_UNLOCKED, "entrycontrols_status_unlocked");
	}
	
}
