/*
 * Supplies the current entry's display date to the date tag base class; a missing entry logs a
 * warning and gives null.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;

public final class EntryDisplayDate extends AbstractDateTag {
	@Override
	public final UTCDisplayDate getUTCDisplayDate(final Scope scope) {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		return entry.getDisplayDate();
	}
}
