package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;

/**
 * Search source implementing a search for goals using the "unified search" logic.
 *
 */
public class GoalSearchSource extends AbstractEntrySearchSource {

	@Override
	protected EntryIterator getEntriesNative(UnifiedSearchFindContext<Entry> findContext, EntryQueryJournalRequestModifications stickyMods) {
		// Same as the entry source, except that only goals are fetched from the journal.
		return findContext.getQuery().getContext().getJournal().getGoals(stickyMods.createJournalRequest());
	}

}
