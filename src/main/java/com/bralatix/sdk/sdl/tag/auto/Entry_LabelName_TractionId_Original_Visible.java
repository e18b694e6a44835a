/*
 * Tests whether the traction id's original, reached from the current entry's label name, reports
 * isVisible in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_Original_Visible extends BooleanTag {
	public Entry_LabelName_TractionId_Original_Visible(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentEntry().getLabelName().getTractionId().getOriginal().isVisible(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		
		// Reached only through one of the catch clauses, so any failed lookup makes the visibility
		// check read as false.
		return false;
	}

}
