/*
 * Boolean tag answering whether the current reference's target id is entry-locked, passing the
 * scope's context to the check.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_EntryLocked extends BooleanTag {
	public
	Reference_TargetId_EntryLocked(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope scope) {
		try {
			boolean result = scope.getCurrentReference().getTargetId().isEntryLocked(scope.getContext());
			return result;
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Any logged failure, including a null anywhere in the chain, yields false rather than an
		// exception.
		return false;
	}
}
