/*
 * Boolean tag answering whether the target id's latest object, resolved in the scope's context, is
 * entry-unlocked.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_Latest_EntryUnlocked extends BooleanTag {
	public
	Reference_TargetId_Latest_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope scope) {
		try {
			boolean result = scope.getCurrentReference().getTargetId().getLatest(scope.getContext())
					.isEntryUnlocked(scope.getContext());
			return result;
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// A missing latest object gives false here, the same answer as the entry-locked tag, so
		// neither tag's false implies the other's true.
		return false;
	}
}
