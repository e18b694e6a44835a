/*
 * Tests whether the traction id's original for the current entry's label name reports isPublished
 * in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_Original_Published extends BooleanTag {
	public Entry_LabelName_TractionId_Original_Published(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentEntry().getLabelName().getTractionId().getOriginal().isPublished(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		
		// A null anywhere in the chain, or any other runtime failure, is logged and then yields
		// this false.
		return false;
	}

}
