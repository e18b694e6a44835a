/*
 * A boolean tag that compares one named property value between an entry's current and previous
 * versions. The "name" attribute gives the property, and the "list" attribute chooses list mode,
 * which defaults to false when absent or unparsable.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Diff;
import com.bralatix.sdk.util.Difference;

/**
 * Determines a difference for a property (as stored in the Entry's Properties
 * map) of an entry's current version and previous version.
 */
public final class EntryDiffsProperty extends EntryDiffsTag {
	private static final String ATTR_NAME = "name";
	private static final String ATTR_LIST = "list";

	/**
	 * A null name gives a null difference, so the tag evaluates to false.
	 */
	public static final Difference getEntryPropertyDifference(final Entry current, final Entry previous,
			final String name, final boolean listMode) {
		if (name == null)
			return null;
		// Both values are read as strings, and either may be null when a version lacks the
		// property.
		final String oldvalue = previous.getProperties().getProperty(name);
		final String newvalue = current.getProperties().getProperty(name);
		return Diff.computePropertyDiff(oldvalue, newvalue, listMode);
	}

	@Override
	protected final Difference getDifference(final Scope scope, final Entry current, final Entry previous) {
		return getEntryPropertyDifference(current, previous, getAttributeValue(ATTR_NAME, scope),
			NativeTypeConversion.string2boolean(getAttributeValue(ATTR_LIST, scope), false));
	}
}
