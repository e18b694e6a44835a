/*
 * Supplies the events owned by the current entry as the entry set that the Entries tag iterates
 * for "entry.ownedevents".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

/**
 * Description of the SDL Tag "entry.ownedevents".
 * 
 */

public final class Entry_OwnedEvents extends Entries {

	public Entry_OwnedEvents(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final EntrySet getEntrySet(Scope scope, CJournalRequest request, CJournalRequest subRequest) {
		// getOwnedEvents receives subRequest. The lookup runs only when the helper invokes the
		// lambda, with null as the third argument.
		return getObjectWithDefaultErrorHandling(
				scope,
				() -> scope.getCurrentEntry().getOwnedEvents(subRequest),
				null);
	}

}
