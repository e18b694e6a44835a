/*
 * Answers isEntryUnlocked for the original object of the current entry's draft id under the
 * scope's context; a thrown error is logged and yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentDraftId_Original_EntryUnlocked extends BooleanTag {
	public Entry_CurrentDraftId_Original_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentEntry().getCurrentDraftId()
					.getOriginal().isEntryUnlocked(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// On a failed lookup both this tag and the EntryLocked tag answer false.
		return false;
	}
}
