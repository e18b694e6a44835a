package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

/**
 * Iterates over milestones related to the current {@link Entry}.
 * 
 */
public final class EntryRelatedMilestones extends Entries {

	/**
	 * Returns a <code>EntryRelatedMilestones</code>.
	 * 
	 * @param config the parent configuration for the new object
	 */
	public EntryRelatedMilestones(Configuration config) {
		super(config);
	}

	// inherit javadoc
	@Override
	protected String getType(Scope scope) {
		return "relatedmilestones";
	}

	// inherit javadoc
	@Override
	protected Entry getRelatedFocusEntry(Scope scope) {
		// May be null when there is no current entry; Entries decides what happens then.
		return scope.getCurrentEntry();
	}

}
