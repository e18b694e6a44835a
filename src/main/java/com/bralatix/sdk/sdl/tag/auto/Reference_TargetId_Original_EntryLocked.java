/*
 * Boolean tag that returns isEntryLocked, evaluated in the scope's context, for the original of
 * the current reference's target id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_Original_EntryLocked extends BooleanTag {
	public Reference_TargetId_Original_EntryLocked(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentReference().getTargetId().getOriginal().
				isEntryLocked(scope.getContext());
		}
		catch(NullPointerException e) {
			// A null reference, target id, original or context ends here, and the method then
			// falls through to return false.
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e,
				"Unexpected SDL tag evaluation error");
		}
		return		false;
	}
}
