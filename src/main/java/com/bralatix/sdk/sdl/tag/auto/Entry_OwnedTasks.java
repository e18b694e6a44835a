/*
 * Supplies the tasks owned by the current entry as the entry set that the Entries tag iterates for
 * "entry.ownedtasks".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

/**
 * Description of the SDL Tag "entry.ownedtasks".
 * 
 */

public final class Entry_OwnedTasks extends Entries {

	public Entry_OwnedTasks(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final EntrySet getEntrySet(Scope scope, CJournalRequest request, CJournalRequest subRequest) {
		// getOwnedTasks receives subRequest. The read happens only when the helper invokes the
		// lambda, with null passed as the third argument.
		return getObjectWithDefaultErrorHandling(
				scope,
				() -> scope.getCurrentEntry().getOwnedTasks(subRequest),
				null);
	}

}
