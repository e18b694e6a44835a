/*
 * Exposes the owning milestones of the scope's current entry as an entry-set template tag built on
 * Entries.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

/**
 * Implementation of
 * {@link com.bralatix.sdk.Entry#getOwningMilestones(com.bralatix.sdk.CJournalRequest)}.
 *
 */
public final class Entry_OwningMilestones extends Entries{
	public Entry_OwningMilestones(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * The lambda defers reading the current entry until the helper invokes it; journalBuilder goes
	 * to getOwningMilestones, and null is the helper's third argument.
	 */
	protected final com.bralatix.sdk.EntrySet getEntrySet(Scope scope, com.bralatix.sdk.CJournalRequest journalLoader, com.bralatix.sdk.CJournalRequest journalBuilder)
	{
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getOwningMilestones(journalBuilder), null);
	}
}
