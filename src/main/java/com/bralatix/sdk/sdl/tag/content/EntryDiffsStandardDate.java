/*
 * Compares one standard date of an Entry, chosen by the tag's 'name' attribute, between the
 * previous and current versions. Dates are rendered with the tag's SDL date formatter.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Diff;
import com.bralatix.sdk.util.Difference;

import java.util.function.Function;

public final class EntryDiffsStandardDate extends EntryDiffsTag {
	
	public static final Difference getStandardDateDifference(Entry currentVersion,
			Entry previousVersion, Function<UTCDisplayDate,String> formatter,
			String name) {
		
		// A missing name returns null, which EntryDiffsTag.isTrue treats as no difference, so the
		// tag is false.
		if (name == null) return null;
		
		// The date type is resolved separately for each version, because Entry.getDateType takes
		// the entry as well as the name.
		UTCDisplayDate oldvalue = previousVersion.getStandardDate(Entry.getDateType(previousVersion, name));
		UTCDisplayDate newvalue = currentVersion.getStandardDate(Entry.getDateType(currentVersion, name));

		return Diff.computeUTCDisplayDateDiff(oldvalue, newvalue, formatter);
	}
	
	public EntryDiffsStandardDate(Configuration config) {
		super(config);
	}
	
	@Override
	protected final Difference getDifference(Scope scope, Entry currentVersion, Entry previousVersion) { 
		return getStandardDateDifference(currentVersion, previousVersion, getSdlTagDateFormatter(scope), getAttributeValue("name",scope));
	}
}
