/*
 * Resolves the user credited on the current entry's attribution for the user tag base class; a
 * missing entry logs a warning and gives null.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

public final class EntryDisplayAuthor extends AbstractUserTag {
	@Override
	protected final User getUser(final Scope scope) {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		return entry.getAttribution().getUser();
	}
}
