package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

/**
 * Iterates over goals related to the current {@link Entry}.
 * 
 */
public final class EntryRelatedGoals extends Entries {

	/**
	 * Returns a <code>EntryRelatedGoals</code>.
	 * 
	 * @param config the parent configuration for the new object
	 */
	public EntryRelatedGoals(Configuration config) {
		super(config);
	}

	// inherit javadoc
	@Override
	protected String getType(Scope scope) {
		// Type name for the related-goals query; the focus entry below anchors it.
		return "relatedgoals";
	}

	// inherit javadoc
	@Override
	protected Entry getRelatedFocusEntry(Scope scope) {
		// May be null when there is no current entry; Entries decides what happens then.
		return scope.getCurrentEntry();
	}

}
