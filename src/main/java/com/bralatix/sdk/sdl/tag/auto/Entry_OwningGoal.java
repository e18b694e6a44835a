/*
 * Exposes the owning goal of the scope's current entry as a single-entry template tag, with the
 * lookup supplied to the AbstractNormalEntryTag base class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Implementation of
 * {@link com.bralatix.sdk.Entry#getOwningGoal(com.bralatix.sdk.CJournalRequest)}.
 *
 */
public final class Entry_OwningGoal extends AbstractNormalEntryTag{
	public Entry_OwningGoal(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * The lambda defers both scope.getCurrentEntry() and getOwningGoal(journalBuilder), so they
	 * run inside the error-handling helper rather than here; null is the helper's third argument,
	 * matching the Entry return type.
	 */
	protected final Entry getSingleEntry(Scope scope, com.bralatix.sdk.CJournalRequest journalLoader, com.bralatix.sdk.CJournalRequest journalBuilder)
	{
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getOwningGoal(journalBuilder), null);
	}
}
