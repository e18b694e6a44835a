package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Diff;
import com.bralatix.sdk.util.Difference;

import java.util.function.Function;

public final class EntryDiffsStandardDate extends EntryDiffsTag {
	/**
	 * A boolean tag's comparison of a named standard date between two versions of an entry; a null
	 * name gives null.
	 */
	public static final Difference getStandardDateDifference(final Entry current, final Entry previous,
			final Function<UTCDisplayDate, String> dateFormatter, final String dateName) {
		if (dateName == null)
			return null;
		// The date type is resolved separately for each version from that version and the name
		// before its date is read.
		final UTCDisplayDate oldvalue = previous.getStandardDate(Entry.getDateType(previous, dateName));
		final UTCDisplayDate newvalue = current.getStandardDate(Entry.getDateType(current, dateName));
		return Diff.computeUTCDisplayDateDiff(oldvalue, newvalue, dateFormatter);
	}

	@Override
	protected final Difference getDifference(final Scope scope, final Entry current, final Entry previous) {
		return getStandardDateDifference(current, previous,
			getSdlTagDateFormatter(scope),
			getAttributeValue("name", scope));
	}
}
