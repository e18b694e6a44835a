package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

/**
 * Iterates over entries related to the current {@link Entry}.
 * 
 */
public class EntryRelatedEntries extends Entries {

	/**
	 * Returns a <code>EntryRelatedEntries</code>.
	 * 
	 * @param config the parent configuration for the new object
	 */
	public EntryRelatedEntries(Configuration config) {
		super(config);
	}

	// inherit javadoc
	@Override
	protected String getType(Scope scope) {
		// Type name for the related-entries query; the focus entry below anchors it.
		return "related";
	}

	// inherit javadoc
	@Override
	protected Entry getRelatedFocusEntry(Scope scope) {
		// May be null when there is no current entry; Entries decides what happens then.
		return scope.getCurrentEntry();
	}

}
