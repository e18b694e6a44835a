/*
 * Answers isEntryLocked for the original object of the current entry's draft id under the scope's
 * context, turning any runtime error into a logged false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentDraftId_Original_EntryLocked extends BooleanTag {
	public Entry_CurrentDraftId_Original_EntryLocked(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentEntry().getCurrentDraftId()
					.getOriginal().isEntryLocked(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Same answer as a real false from isEntryLocked, so the two cases look alike to callers.
		return false;
	}
}
