package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * A boolean tag determining whether an standard entry date is set to all day.
 * <p>
 * Returns {@code true} if the standard date is set to all day.
 */
public class EntryStandardDateAllDay extends BooleanTag {


	@Override
	public final boolean isTrue(Scope scope) {
		// A missing entry or date makes the tag false.
		UTCDisplayDate date = getStandardEntryDate(scope);
		if (date == null) {
			return false;
		}

		return date.isAllDay();
	}

	/**
	 * Overridable so subclasses can choose the date name; by default it uses the same lookup as
	 * EntryStandardDate.
	 */
	protected String getStandardDateName(Scope scope) {
		return EntryStandardDate.getStandardDateName(this, scope);
	}

	protected final UTCDisplayDate getStandardEntryDate(Scope scope) {
		Entry currentEntry = scope.getCurrentEntry();
		if (currentEntry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}

		return currentEntry.getStandardDate(Entry.getDateType(currentEntry,
				getStandardDateName(scope)));
	}

}
