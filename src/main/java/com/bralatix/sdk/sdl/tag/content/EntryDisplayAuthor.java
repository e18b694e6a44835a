package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

/**
 * Renders the display author of the current Entry if such a display author is available.
 * 
 * @see Entry
 */
public final class EntryDisplayAuthor extends AbstractUserTag {
	
	public EntryDisplayAuthor(Configuration config) {super(config);}
	
	@Override
	protected final User getUser(Scope scope) {

		// Returns null, after a warning, when there is no current entry.
		Entry entry = scope.getCurrentEntry();

		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}

		return entry.getAttribution().getUser();
	}
}
