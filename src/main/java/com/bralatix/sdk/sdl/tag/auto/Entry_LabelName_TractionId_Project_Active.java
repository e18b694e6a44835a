/*
 * Tests whether the traction id's project, reached from the current entry's label name, is active;
 * unlike the original's checks, isActive takes no context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_Project_Active extends BooleanTag {
	public Entry_LabelName_TractionId_Project_Active(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentEntry().getLabelName().getTractionId().getProject().isActive();
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		
		// A failed lookup is logged and counts as inactive.
		return false;
	}

}
