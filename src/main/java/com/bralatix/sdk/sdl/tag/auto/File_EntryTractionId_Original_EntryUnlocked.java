/*
 * A boolean tag that is true when the original entry of the current file's entry traction id is
 * entry-unlocked in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_Original_EntryUnlocked extends
		BooleanTag {
	public File_EntryTractionId_Original_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			// isEntryUnlocked is queried directly rather than derived from isEntryLocked.
			return scope.getCurrentFile().getEntryTractionId().getOriginal()
					.isEntryUnlocked(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// After a logged failure, both this and the EntryLocked tag can be false at once.
		return false;
	}
}
