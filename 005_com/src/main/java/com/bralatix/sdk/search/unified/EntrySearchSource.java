package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;

/**
 * Search source implementing a search for entries using the "unified search" logic.
 *
 */
public final class EntrySearchSource extends AbstractEntrySearchSource {

	@Override
	protected final EntryIterator getEntriesNative(UnifiedSearchFindContext<Entry> findContext, EntryQueryJournalRequestModifications stickyMods) {
		// Entries come from the journal using a request built from the sticky modifications.
		return findContext.getQuery().getContext().getJournal().getEntries(stickyMods.createJournalRequest());
	}

}
