/*
 * Supplies goal (project) entries for unified search by asking the query context's journal for
 * goals, using a journal request built from the sticky modifications.
 */
package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;

/**
 * Goal (or project) search source.
 * 
 */
public class GoalSearchSource extends AbstractEntrySearchSource {
	
	public GoalSearchSource(Configuration config) {
		super(config);
	}

	@Override
	protected EntryIterator getEntriesNative(
			final UnifiedSearchFindContext<Entry> findContext,
			final EntryQueryJournalRequestModifications stickyMods) {
		
		return findContext.getQuery().getContext().getJournal().getGoals(stickyMods.createJournalRequest());
	}

}
