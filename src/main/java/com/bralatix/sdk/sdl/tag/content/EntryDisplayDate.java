package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;

/**
 * Renders the {@link com.bralatix.sdk.UTCDisplayDate UTCDisplayDate} associated with the current journal
 * {@link com.bralatix.sdk.Entry Entry}.
 *
 * @see Entry
 */
public final class EntryDisplayDate extends AbstractDateTag {

	
	public EntryDisplayDate(Configuration config) {super(config);}
	

	@Override
	public final UTCDisplayDate getUTCDisplayDate(Scope scope) {
		
		Entry entry = scope.getCurrentEntry();
		// With no current entry, a warning is logged and null is returned for the date tag to
		// handle.
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		
		return entry.getDisplayDate();
	}
}
