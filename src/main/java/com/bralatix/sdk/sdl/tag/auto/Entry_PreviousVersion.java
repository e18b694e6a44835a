/*
 * Exposes the previous version of the current entry as a single-entry template tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Implementation of {@link com.bralatix.sdk.Entry#getPreviousVersion(com.bralatix.sdk.CJournalRequest)}.
 *
 */
public final class Entry_PreviousVersion extends AbstractNormalEntryTag{
	public Entry_PreviousVersion(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * This tag uses applyLoaderWithDefaultUnexpectedErrorHandling rather than the
	 * getObjectWithDefaultErrorHandling helper used by the owning-goal and milestone tags, and it
	 * declares AuthenticationException and JournalException, so those can reach the caller;
	 * journalBuilder goes to getPreviousVersion inside the deferred lambda.
	 */
	protected final Entry getSingleEntry(Scope scope, com.bralatix.sdk.CJournalRequest journalLoader, com.bralatix.sdk.CJournalRequest journalBuilder)
	throws AuthenticationException, JournalException
	{
		return applyLoaderWithDefaultUnexpectedErrorHandling(scope, () -> scope.getCurrentEntry().getPreviousVersion(journalBuilder));
	}
}
