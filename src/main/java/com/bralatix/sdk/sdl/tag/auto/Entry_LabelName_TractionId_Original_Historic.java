/*
 * Tests whether the traction id's original, reached from the current entry's label name, reports
 * isHistoric in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_Original_Historic extends BooleanTag {
	public Entry_LabelName_TractionId_Original_Historic(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentEntry().getLabelName().getTractionId().getOriginal().isHistoric(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		
		// Reached only after an exception has been logged, so a broken chain always evaluates to
		// false.
		return false;
	}

}
