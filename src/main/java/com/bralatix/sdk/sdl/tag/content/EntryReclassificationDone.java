package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * Partial {@link ReclassificationSummary} Tag: Determines if a "done" {@link LabelName} is part
 * of the message summary.
 * 
 */
public final class EntryReclassificationDone extends EntryReclassificationHasLabelName {

	/**
	 * Returns a <code>EntryReclassificationDone</code> with the specified parent configuration.
	 * 
	 * @param config the parent configuration for the new object
	 */
	public EntryReclassificationDone(Configuration config) {
		super(config);
	}

	// inherit javadoc
	@Override
	protected final String getNameToMatch(Scope scope) {
		// Fixed short name; the base class matches it only against labels on the entry's own
		// project.
		return "done";
	}

}
