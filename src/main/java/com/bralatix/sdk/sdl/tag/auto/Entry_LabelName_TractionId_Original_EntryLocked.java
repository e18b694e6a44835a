/*
 * Tests isEntryLocked on the original behind the current entry's label name and traction id, and
 * yields false when the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_Original_EntryLocked extends BooleanTag {
	public Entry_LabelName_TractionId_Original_EntryLocked(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(Scope scope) {
		try {
			// The context is read from the scope on every call, so the answer follows whichever
			// context the scope holds at evaluation time.
			return scope.getCurrentEntry().getLabelName().getTractionId().getOriginal().isEntryLocked(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		
		return false;
	}

}
