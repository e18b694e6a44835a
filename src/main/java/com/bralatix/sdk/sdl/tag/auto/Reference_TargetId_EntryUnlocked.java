/*
 * Boolean tag answering whether the current reference's target id is entry-unlocked in the scope's
 * context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_EntryUnlocked extends BooleanTag {
	public
	Reference_TargetId_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope scope) {
		try {
			boolean result = scope.getCurrentReference().getTargetId().isEntryUnlocked(scope.getContext());
			return result;
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// On failure this returns false too, so the locked and unlocked tags can both read false
		// for the same missing reference.
		return false;
	}
}
