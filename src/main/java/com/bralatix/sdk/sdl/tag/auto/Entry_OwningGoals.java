/*
 * Exposes the owning goals of the scope's current entry as an entry-set template tag built on
 * Entries.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

/**
 * Implementation of
 * {@link com.bralatix.sdk.Entry#getOwningGoals(com.bralatix.sdk.CJournalRequest)}.
 *
 */
public final class Entry_OwningGoals extends Entries{
	public Entry_OwningGoals(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * The current entry is fetched and queried only when the helper runs the lambda;
	 * journalBuilder is passed through to getOwningGoals, and null is the helper's third argument.
	 */
	protected final com.bralatix.sdk.EntrySet getEntrySet(Scope scope, com.bralatix.sdk.CJournalRequest journalLoader, com.bralatix.sdk.CJournalRequest journalBuilder)
	{
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getOwningGoals(journalBuilder), null);
	}
}
