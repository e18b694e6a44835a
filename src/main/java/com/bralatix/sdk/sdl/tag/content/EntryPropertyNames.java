package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;

import java.util.Set;

/**
 * SDL loop tag that iterates through all of the names of the entry's properties.
 * 
 */
public class EntryPropertyNames extends PropertyNamesIteratorLoopTag {

	public EntryPropertyNames(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final Set<String> getPropertyNames(Scope scope, Scope s) {
		final Entry entry = scope.getCurrentEntry();
		// The created scope is discarded; s is the scope the caller passes in.
		scope.create(this);
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
		} else {
			return entry.getProperties().getPropertyNames();
		}
		// Null is returned, not an empty set, when there is no current entry.
		return null;
	}
	
}
