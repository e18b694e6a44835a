/*
 * Entry lists tag that yields the lists owned by the current entry via Entry.getLists, relying on
 * EntryListsTag for the missing-entry warning.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;

public final class EntryOwnedLists extends EntryListsTag {

	public EntryOwnedLists(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final Iterable<? extends ListContext> getEntryLists(Scope scope, Entry entry) {
		return entry.getLists();
	}
	
}
