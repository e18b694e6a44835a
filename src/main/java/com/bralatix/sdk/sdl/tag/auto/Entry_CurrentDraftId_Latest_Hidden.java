/*
 * Answers true when the object getLatest returns for the current entry's draft id reports isHidden
 * under the scope's context; any failure in that lookup makes the tag answer false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentDraftId_Latest_Hidden extends BooleanTag {
	public Entry_CurrentDraftId_Latest_Hidden(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentEntry().getCurrentDraftId()
					.getLatest(scope.getContext()).isHidden(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Reached only after one of the catches has logged.
		return false;
	}
}
