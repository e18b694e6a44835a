/*
 * Labels tag that hands the full label set of the scope's current entry to its LabelsTag base.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.sdl.Scope;

/**
 *
 * This SDL tag returns all labels for the current entry.
 * 
 * @see LabelsTag
 */
@SuppressWarnings("javadoc")
public final class EntryLabels extends LabelsTag {

	public EntryLabels(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final LabelSet getLabels(Scope scope) {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
		} else {
			return entry.getAllLabels();
		}
		// Reached only when there is no current entry: a warning has been logged and null goes
		// back to the base tag.
		return null;
	}

}
