/*
 * Entry lists tag that yields the lists the current entry belongs to, as given by
 * Entry.getMemberOfLists; EntryListsTag handles the missing-entry case.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;

public final class EntryMemberOfLists extends EntryListsTag {

	public EntryMemberOfLists(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final Iterable<? extends ListContext> getEntryLists(Scope scope, Entry entry) {
		return entry.getMemberOfLists();
	}
}
