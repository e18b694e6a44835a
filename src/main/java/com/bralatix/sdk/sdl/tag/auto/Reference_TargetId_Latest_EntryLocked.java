/*
 * Boolean tag answering whether the target id's latest object, resolved in the scope's context, is
 * entry-locked.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_Latest_EntryLocked extends BooleanTag {
	public
	Reference_TargetId_Latest_EntryLocked(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope scope) {
		try {
			boolean result = scope.getCurrentReference().getTargetId().getLatest(scope.getContext())
					.isEntryLocked(scope.getContext());
			return result;
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Returned only after a logged failure; a successful check returns from inside the try.
		return false;
	}
}
