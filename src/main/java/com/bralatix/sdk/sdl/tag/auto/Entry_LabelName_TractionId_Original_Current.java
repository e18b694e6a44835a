/*
 * Answers whether the original of the traction id, reached from the current entry's label name,
 * reports isCurrent in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_Original_Current extends BooleanTag {
	public Entry_LabelName_TractionId_Original_Current(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentEntry().getLabelName().getTractionId().getOriginal().isCurrent(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		
		// Reached only after a caught exception, so any failed lookup makes the check read as
		// false.
		return false;
	}

}
