/*
 * Boolean tag that returns isEntryUnlocked, evaluated in the scope's context, for the original of
 * the current reference's target id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_Original_EntryUnlocked extends BooleanTag {
	public Reference_TargetId_Original_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentReference().getTargetId().getOriginal().
				isEntryUnlocked(scope.getContext());
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e,
				"Unexpected SDL tag evaluation error");
		}
		// It calls its own getter rather than negating the EntryLocked tag, so on any caught error
		// both tags yield false.
		return		false;
	}
}
