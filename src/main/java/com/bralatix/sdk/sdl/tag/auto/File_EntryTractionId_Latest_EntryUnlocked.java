/*
 * Answers a boolean condition by following the current file to its entry traction id, resolving
 * the latest entry with the scope's context, and asking whether that entry is unlocked in that
 * context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_Latest_EntryUnlocked extends BooleanTag {
	public File_EntryTractionId_Latest_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentFile().getEntryTractionId()
					.getLatest(scope.getContext()).isEntryUnlocked(
							scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Reached only after a caught exception, so a failed lookup reads as false.
		return false;
	}
}
