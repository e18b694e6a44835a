/*
 * Supplies entries for unified search. It builds a journal request from the sticky modifications,
 * starting from the context's default request, and runs it against the context's journal.
 */
package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;

/**
 * An UnifiedSearchSource implementation that finds entries through a journal request.
 *
 */
public final class EntrySearchSource extends AbstractEntrySearchSource {

	
	
	public EntrySearchSource(Configuration config) {
		super(config);
	}
	
	
	
	@Override
	protected final EntryIterator getEntriesNative(UnifiedSearchFindContext<Entry> findContext, EntryQueryJournalRequestModifications stickyMods) {
		final Context context = findContext.getQuery().getContext();
		// Uses the no-scope overload, so the context's default request is the base.
		return context.getJournal().getEntries(stickyMods.createJournalRequest());
	}


}
