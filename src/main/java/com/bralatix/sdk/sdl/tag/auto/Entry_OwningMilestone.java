/*
 * Exposes the owning milestone of the scope's current entry as a single-entry template tag, with
 * the lookup supplied to the AbstractNormalEntryTag base class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Implementation of
 * {@link com.bralatix.sdk.Entry#getOwningMilestone(com.bralatix.sdk.CJournalRequest)}.
 *
 */
public final class Entry_OwningMilestone extends AbstractNormalEntryTag{
	public Entry_OwningMilestone(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * Both the entry lookup and getOwningMilestone(journalBuilder) sit inside the lambda, so any
	 * failure in either is raised within the error-handling helper; null is its third argument.
	 */
	protected final Entry getSingleEntry(Scope scope, com.bralatix.sdk.CJournalRequest journalLoader, com.bralatix.sdk.CJournalRequest journalBuilder)
	{
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getOwningMilestone(journalBuilder), null);
	}
}
